/*
 * Gathers static routines that read and write the shared fields of MainCanvas: a smoothed game
 * clock, loading and unloading of strings, images and level data, the per-frame menu step and its
 * input dispatch, event delivery and directional search over a tree of Sprite actors, and a unit
 * simulation with grid pathfinding, order queues and station records, plus row-by-row drawing.
 * updateTiming produces frameDelta, which runStep and the timers it drives consume capped at 400
 * ms per frame. loadLevel fills the tile map, spawn points, station records and unit counts that
 * spawnUnit, findPath and the drawing routines later read. Units live in unitData as 25-int
 * records numbered from 1 and items in itemTable as 17-short records, and most routines index
 * these tables by those strides. The methods share state only through these fields, and
 * waitFrameDone hands off to the painting side by polling paintDone.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class GameEngine {
   public static void clearImageGroup(int group) {
      // The images of a group occupy images from shortTable[group + 39] up to
      // shortTable[group + 40].
      for(int index = MainCanvas.shortTable[group + 39]; index < MainCanvas.shortTable[39 + (group + 1)]; ++index) {
         // Nulling drops the group's references so the image memory can be collected;
         // unloadModules pairs this with the loading that GameUtils.loadImageGroup does in
         // loadModules, and an equal pair of bounds clears nothing.
         MainCanvas.images[index] = null;
      }
   }

   /**
    * Advances the smoothed game clock once per call. frameDelta is the smoothed milliseconds since
    * the last call and is never negative. simTime grows only while inGame, and blinkOn flips at
    * most once every 300 smoothed ms.
    */
   public static void updateTiming() {
      // frameNumber counts calls, so it rises once per update whatever the clock does.
      ++MainCanvas.frameNumber;
      MainCanvas.prevElapsedTime = MainCanvas.elapsedTime;
      MainCanvas.rawTime = (int)System.currentTimeMillis() - MainCanvas.startTime;
      // drift is how far the wall clock has moved from the smoothed clock since the last update; a
      // gap beyond one second either way is treated below as a jump rather than as elapsed play
      // time.
      int drift = MainCanvas.rawTime - MainCanvas.prevElapsedTime;

      // frameTimes is a sliding window of the four most recent raw timestamps; shifting left drops
      // the oldest before the new one goes into slot 3.
      for(int i = 0; i < 3; ++i) {
         MainCanvas.frameTimes[i] = MainCanvas.frameTimes[i + 1];
      }

      MainCanvas.frameTimes[3] = MainCanvas.rawTime;
      // frameTimeCount saturates at 4, so from the fourth call on the average covers three
      // intervals, and during warm-up it covers fewer (two timestamps give one interval).
      if (MainCanvas.frameTimeCount < 4) {
         ++MainCanvas.frameTimeCount;
      }

      if (MainCanvas.frameTimeCount > 1) {
         // avgFrameTime is the average spacing of the last frameTimeCount - 1 intervals among the four
         // kept timestamps. frameTimes[3] is the newest, so with four timestamps 100, 133, 166
         // and 199 it is (199 - 100) / 3 = 33.
         MainCanvas.avgFrameTime = (MainCanvas.rawTime - MainCanvas.frameTimes[4 - MainCanvas.frameTimeCount]) / (MainCanvas.frameTimeCount - 1);
      } else {
         // On the first call only one timestamp exists, so there is no spacing to average and
         // elapsedTime moves only by the quarter-gap correction below.
         MainCanvas.avgFrameTime = 0;
      }

      // frameDelta briefly holds the old elapsedTime so that subtracting it after the two
      // adjustments yields the smoothed step.
      MainCanvas.frameDelta = MainCanvas.elapsedTime;
      // elapsedTime first advances by the average frame spacing, then closes a quarter of the
      // remaining gap to the raw clock. With elapsedTime 1000, avgFrameTime 33 and rawTime 1045, it
      // becomes 1033 + (12 >> 2) = 1036.
      MainCanvas.elapsedTime += MainCanvas.avgFrameTime;
      MainCanvas.elapsedTime += MainCanvas.rawTime - MainCanvas.elapsedTime >> 2;
      MainCanvas.frameDelta = MainCanvas.elapsedTime - MainCanvas.frameDelta;
      // A drift beyond one second in either direction replaces the step with a fixed 10 ms, so
      // simTime and the timers fed by frameDelta don't leap; elapsedTime itself keeps closing a
      // quarter of the gap per call.
      if (drift < -1000 || drift > 1000) {
         MainCanvas.frameDelta = 10;
      }

      // The correction can pull elapsedTime back by more than the average adds: with average 33
      // and a remaining gap of -200 the net move is 33 + (-200 >> 2) = -17, so the step is floored
      // at 0 to keep timers from running backwards.
      if (MainCanvas.frameDelta < 0) {
         MainCanvas.frameDelta = 0;
      }

      // simTime advances only while inGame is true, so time spent outside play is not added to it.
      if (MainCanvas.inGame) {
         MainCanvas.simTime += MainCanvas.frameDelta;
      }

      // The blink toggles on the smoothed clock rather than on frames, so its rate does not depend
      // on frame rate; with a steady 100 ms step it flips on the fourth update after the last
      // flip, when the gap first exceeds 300.
      if (MainCanvas.elapsedTime - MainCanvas.lastBlinkTime > 300) {
         MainCanvas.blinkOn = !MainCanvas.blinkOn;
         MainCanvas.lastBlinkTime = MainCanvas.elapsedTime;
      }
   }

   /**
    * Throttled clock update: it returns early when less than 50 ms of wall time has passed since
    * the last completed call or before startup has completed; otherwise it advances the smoothed
    * clock and, at most every 200 smoothed ms, blocks in waitFrameDone until a repaint finishes.
    */
   public static void tick(int stage, int progress) {
      long elapsed = System.currentTimeMillis() - MainCanvas.lastTimeMillis;
      // A negative elapsed, which happens when the wall clock moves backwards, does not return
      // here, so a clock change cannot stall updates.
      if (elapsed >= 0L && elapsed < 50L) {
         return;
      }

      // Returning here also leaves lastTimeMillis untouched, so the first call after startup
      // completes is not throttled by earlier calls.
      if (!MainCanvas.startupComplete) {
         return;
      }

      updateTiming();
      // If lastCheckTime lies ahead of the clock it is moved a second behind it; 1000 exceeds the
      // 200 ms threshold, so the forced repaint happens in this same call.
      if (MainCanvas.lastCheckTime > MainCanvas.elapsedTime) {
         MainCanvas.lastCheckTime = MainCanvas.elapsedTime - 1000;
      }

      if (MainCanvas.elapsedTime - MainCanvas.lastCheckTime > 200) {
         waitFrameDone();
         MainCanvas.lastCheckTime = MainCanvas.elapsedTime;
      }

      // Stamped after any repaint wait, so the 50 ms throttle is measured from the end of this
      // call, not its start.
      MainCanvas.lastTimeMillis = System.currentTimeMillis();
   }

   /**
    * Fills buffer from offset for length bytes out of MainCanvas.dataInput; a read may deliver
    * fewer bytes than requested, so the loop advances offset and shrinks length by each returned
    * count until none remain.
    */
   public static void readFully(int offset, int length, byte[] buffer) throws IOException {
      while(length > 0) {
         int read = MainCanvas.dataInput.read(buffer, offset, length);
         offset += read;
         length -= read;
      }
   }

   public static void loadStrings(int group) {
      // A group is loaded only once. Its strings occupy strings from shortTable[group + 34] up
      // to shortTable[group + 35].
      if (MainCanvas.strings[MainCanvas.shortTable[group + 34]] != null) {
         return;
      }

      try {
         // intTable[group] gives the byte offset of the group inside resource "l"; the entries are
         // then read in order as modified-UTF strings through DataInput.readUTF, one per index of
         // the group's range.
         GameScreen.openResourceAtOffset("l", MainCanvas.intTable[group + 0]);

         for(int index = MainCanvas.shortTable[group + 34]; index < MainCanvas.shortTable[34 + (group + 1)]; ++index) {
            MainCanvas.strings[index] = MainCanvas.dataInput.readUTF();
         }

         // An exception jumps past closeStream to the empty handler; entries read before it stay
         // set, and if the first one was read the group counts as loaded and later calls skip it.
         GameLogic2.closeStream();
      } catch (Exception e) {
         // strings that failed to load stay empty
      }
   }

   /**
    * Runs only once the previous frame has finished. It requests a repaint with loading set and
    * yields until paintDone is set again.
    */
   public static void waitFrameDone() {
      // A frame still being painted makes this return at once, so a caller never waits on a paint
      // it did not request.
      if (!MainCanvas.paintDone) {
         return;
      }

      // repaintPending and loading are set before requestRepaint so the paint it triggers sees
      // them; loading is lowered again only after the wait.
      MainCanvas.repaintPending = false;
      MainCanvas.loading = true;
      MainCanvas.instance.requestRepaint();

      // paintDone was true on entry, so this loop blocks only if the repaint path clears it after
      // the request; Thread.yield lets that side run while this thread polls.
      do {
         try {
            Thread.yield();
         } catch (Exception e) {
         }
      } while(!MainCanvas.paintDone);

      MainCanvas.loading = false;
   }

   /**
    * Per-frame update of the menu layer. It returns false only while a dialog is open, handing the
    * frame to GameUtils.handleTransition and leaving repaintPending as it was; otherwise it
    * advances the timers of the current menu state and sets repaintPending.
    */
   public static boolean runStep() {
      if (MainCanvas.titleScreen) {
         // Title setup runs once, since titleReady keeps it from repeating, and it waits while
         // transition is set.
         if (!MainCanvas.titleReady && !MainCanvas.transition) {
            GameLogic3.initState();
            GameLogic2.resetIfStopped();
            GameLogic.initScene(0);
            MainCanvas.titleReady = true;
         }

         MainCanvas.repaintPending = true;
         return true;
      }

      if (MainCanvas.dialogOpen) {
         GameUtils.handleTransition(MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0, 1, 1);
         return false;
      }

      // The state is the menuItems entry at selectedIndex when a selection exists, else 0; the
      // same expression recurs throughout this file to read the current menu state.
      int state = MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0;
      if (state == 0) {
         // Every timer advance is capped at 400 ms per frame, so one long stall moves
         // stateElapsed, animElapsed and the countdowns below by at most 400.
         MainCanvas.stateElapsed += 400 <= MainCanvas.frameDelta ? 400 : MainCanvas.frameDelta;
         MainCanvas.animElapsed += 400 <= MainCanvas.frameDelta ? 400 : MainCanvas.frameDelta;
      } else if (state != 11 && state != 9) {
         if (state == 4) {
            int step = 400 <= MainCanvas.frameDelta ? 400 : MainCanvas.frameDelta;
            // pageTimer gains the capped step each frame; adjustSelection resets it to 0, so after
            // a page change the help screen is rebuilt on the next frame, and the rebuild can only
            // lag while pageTimer holds a negative value.
            if ((MainCanvas.pageTimer += step) >= 0 && MainCanvas.targetPage != MainCanvas.currentPage) {
               GameCore.buildHelpScreen(MainCanvas.currentPage = MainCanvas.targetPage);
            } else if (GameScreen.getBlendedX(MainCanvas.pageScroller) % MainCanvas.pageWidth != 0) {
               // snap the page scroller to the nearest page
               int scrollPos = GameScreen.getBlendedX(MainCanvas.pageScroller);
               // getBlendedX + currentPage * pageWidth is the scroller's offset from the resting
               // position of the current page. With pageWidth 128, page 2 and the scroller at -180
               // the offset is 76, past half a page, so targetPage drops to 1; an offset below -64
               // moves it up a page instead.
               if (GameScreen.getBlendedX(MainCanvas.pageScroller) + MainCanvas.currentPage * MainCanvas.pageWidth > MainCanvas.pageWidth >> 1) {
                  --MainCanvas.targetPage;
               } else if (GameScreen.getBlendedX(MainCanvas.pageScroller) + MainCanvas.currentPage * MainCanvas.pageWidth < -(MainCanvas.pageWidth >> 1)) {
                  ++MainCanvas.targetPage;
               }

               // The target is clamped to pages 0 to 8; on a change the help screen is rebuilt and
               // the scroller is put back at scrollPos, the position read before the rebuild, so
               // the view keeps the place it had.
               if ((MainCanvas.targetPage = GameLogic2.clampPage(MainCanvas.targetPage, 0, 8)) != MainCanvas.currentPage) {
                  GameCore.buildHelpScreen(MainCanvas.currentPage = MainCanvas.targetPage);
                  GameLogic.setObjectPosition(MainCanvas.pageScroller, scrollPos, 0);
               }

               // The scroller is then held within -8 * pageWidth to 0, matching the nine pages;
               // (-pageWidth) << 3 equals -8 * pageWidth.
               if (GameScreen.getBlendedX(MainCanvas.pageScroller) > 0) {
                  GameLogic.setObjectPosition(MainCanvas.pageScroller, 0, 0);
               } else if (GameScreen.getBlendedX(MainCanvas.pageScroller) < -MainCanvas.pageWidth << 3) {
                  GameLogic.setObjectPosition(MainCanvas.pageScroller, -MainCanvas.pageWidth << 3, 0);
               }
            }
         } else if (state != 8 && state == 10) {
            if (MainCanvas.exitTimer > 0) {
               MainCanvas.exitTimer -= 400 <= MainCanvas.frameDelta ? 400 : MainCanvas.frameDelta;
            }

            if (MainCanvas.introDelay < 0 && MainCanvas.introStartTime < 0) {
               // The delay starts at 250 ms plus any part of this frame beyond the 400 ms cap: a
               // frameDelta of 30 gives 250, one of 520 gives 370.
               MainCanvas.introDelay = 250 + (MainCanvas.frameDelta - (400 <= MainCanvas.frameDelta ? 400 : MainCanvas.frameDelta));
            } else if (MainCanvas.introStartTime > 0) {
               // exitDelay is armed at 500 by handleEvent in this state and counts down only once
               // the intro time is stamped; reaching zero fires handleBackKey once, since it is
               // then left at 0 and the positive test fails.
               if (MainCanvas.exitDelay > 0 && (MainCanvas.exitDelay -= 400 <= MainCanvas.frameDelta ? 400 : MainCanvas.frameDelta) <= 0) {
                  MainCanvas.exitDelay = 0;
                  GameScreen.handleBackKey();
                  if (MainCanvas.winFlag) {
                  }
               }
            } else if (MainCanvas.introDelay > 0 && (MainCanvas.introDelay -= 400 <= MainCanvas.frameDelta ? 400 : MainCanvas.frameDelta) <= 0) {
               // Stamping introStartTime ends this countdown for good, because the branch above
               // now takes over.
               MainCanvas.introStartTime = MainCanvas.elapsedTime;
            }
         }
      } else {
         // handleEvent sets worldSwitchDelay to 1, so the switch is applied on the first frame
         // with a non-zero step; a frame with frameDelta 0 postpones it.
         if (MainCanvas.worldSwitchDelay > 0 && (MainCanvas.worldSwitchDelay -= 400 <= MainCanvas.frameDelta ? 400 : MainCanvas.frameDelta) <= 0) {
            int world = MainCanvas.pendingWorld;
            MainCanvas.selectedWorld = world;
            MainCanvas.currentWorld = world;
            // If the new world does not unlock the selected stage (taken as at least 0), both
            // stage fields return to 0 before the markers reload.
            if (!GameScreen.isUnlocked(world, GameLogic.max(0, MainCanvas.selectedStage))) {
               MainCanvas.currentStage = 0;
               MainCanvas.selectedStage = 0;
            }

            GameUtils.loadMarkers();
         }

         MainCanvas.stateElapsed += 400 <= MainCanvas.frameDelta ? 400 : MainCanvas.frameDelta;
         MainCanvas.animElapsed += 400 <= MainCanvas.frameDelta ? 400 : MainCanvas.frameDelta;
         // The message queue advances by the same capped step as the state timers.
         GameCore.updateMessageQueue(400 <= MainCanvas.frameDelta ? 400 : MainCanvas.frameDelta);
      }

      MainCanvas.repaintPending = true;
      return true;
   }

   /**
    * Folds large indices into spriteSlots: from 250 up the slot is index % 249 + 1, so 250 maps to
    * 2 and 300 to 52, keeping results within 1 to 249; smaller indices are used as they are.
    */
   public static void setSlotIndex(int index, int value) {
      int slot;
      if (index >= 250) {
         slot = index % 249 + 1;
      } else {
         slot = index;
      }

      MainCanvas.spriteSlots[slot] = value;
   }

   /**
    * Searches the actor tree for the child that best lies in direction (dirX, dirY) from the
    * point. It returns the best score found, starting from best, and sets nearestActor to the
    * winner as a side effect.
    */
   public static int traverseActors(int actorId, int pointX, int pointY, int dirX, int dirY, int mask, int best) {
      // The actor is found through safeIndexOf, and its children are searched in childIds order.
      Sprite actor = MainCanvas.sprites[GameCore.safeIndexOf(actorId)];
      if (actor.state != null) {
         GameLogic.getAdjustedX(actorId, actor.state[0] >> 8);
         GameUtils.getAdjustedY(actorId, actor.state[1] >> 8);
      }

      for(int childIndex = 0; childIndex < actor.childCount; ++childIndex) {
         Sprite child = MainCanvas.sprites[GameCore.safeIndexOf(actor.childIds[childIndex])];
         // The focused actor and children for which isCheckedType is true are never candidates,
         // and their subtrees are not searched.
         if (child.id != MainCanvas.focusIndex && !GameUtils.isCheckedType(child.id)) {
            int left = child.x;
            int top = child.y;
            int width = child.width;
            int height = child.height;
            int right = left + width;
            int centerX = left + (width >> 1);
            int centerY = top + (height >> 1);
            // A child lacking any bit of mask is treated as a container: its bounds are computed
            // and the search recurses into it with the point moved into the child's coordinates
            // plus a margin on the dominant axis. Ties between |dirX| and |dirY| count as
            // horizontal; vertical searches add offsetRight (dirY > 0) or offsetLeft to Y,
            // horizontal ones offsetDown (dirX > 0) or offsetUp to X.
            if ((child.flags & mask) != mask) {
               GameScreen.computeBounds(child.id);
               int offsetX = 0;
               int offsetY = 0;
               if ((dirY < 0 ? -dirY : dirY) > (dirX < 0 ? -dirX : dirX)) {
                  if (dirY > 0) {
                     offsetY = 0 + MainCanvas.offsetRight;
                  } else {
                     offsetY = 0 + MainCanvas.offsetLeft;
                  }
               } else if (dirX > 0) {
                  offsetX = 0 + MainCanvas.offsetDown;
               } else {
                  offsetX = 0 + MainCanvas.offsetUp;
               }

               // best is threaded through the recursion, so the returned value and nearestActor
               // reflect the whole subtree, not just this level.
               best = traverseActors(child.id, pointX - left + offsetX, pointY - top + offsetY, dirX, dirY, mask, best);
            } else {
               // Only children carrying every mask bit are scored; rel is the point's offset from
               // the child's centre, and a point exactly at the centre is skipped.
               int relX = pointX - centerX;
               int relY = pointY - centerY;
               if (relX != 0 || relY != 0) {
                  int halfWidth = right - centerX;
                  int edgeY = top - centerY;
                  // which quadrant of the child box the point lies in
                  boolean belowDiagonal = halfWidth * relY < edgeY * relX;
                  boolean belowAntiDiagonal = halfWidth * relY < -edgeY * relX;
                  // The two diagonal tests split the box into four wedges, and the child counts
                  // only when the point lies on the side opposite the search direction, so the
                  // child is ahead of it: point above needs dirY > 0, below needs dirY < 0, left
                  // needs dirX > 0 and right needs dirX < 0.
                  if (belowDiagonal && belowAntiDiagonal ? dirY > 0
                        : !belowDiagonal && !belowAntiDiagonal ? dirY < 0 : belowDiagonal && !belowAntiDiagonal ? dirX > 0 : dirX < 0) {
                     int toX = -relX;
                     int toY = -relY;
                     int lengthSquared = toX * toX + toY * toY;
                     if (lengthSquared != 0) {
                        // The score is the dot product with dir shifted left by 8 and divided by
                        // the squared distance, so nearer and better-aligned children win: with
                        // dir (0, 1) a child 10 below scores 2560 / 100 = 25 and one 20 below
                        // scores 5120 / 400 = 12.
                        int score = (toX * dirX + toY * dirY << 8) / lengthSquared;
                        // Only a strictly higher score replaces best, so among equal scores the
                        // first child visited keeps the win.
                        if (score >= 0 && score > best) {
                           best = score;
                           MainCanvas.nearestActor = child.id;
                        }
                     }
                  }
               }
            }
         }
      }

      return best;
   }

   /**
    * An id of -1 means no actor and yields height 0 without a lookup.
    */
   public static int getActorHeight(int actorId) {
      if (actorId == -1) {
         return 0;
      }

      return MainCanvas.sprites[GameCore.safeIndexOf(actorId)].height;
   }

   /**
    * Writes the box fields that traverseActors reads for its centre and edge tests.
    */
   public static void setActorBox(int actorId, int x, int y, int width, int height) {
      Sprite sprite = MainCanvas.sprites[GameCore.safeIndexOf(actorId)];
      sprite.x = x;
      sprite.y = y;
      sprite.width = width;
      sprite.height = height;
   }

   /**
    * Returns the actor's label, which drawActorLabel draws unless the slot type supplies its own
    * text.
    */
   public static String getActorName(int actorId) {
      return MainCanvas.sprites[GameCore.safeIndexOf(actorId)].label;
   }

   /**
    * Updates a subtree in post-order: all children recursively first, then the movement bit of
    * this sprite.
    */
   public static void updateActorTree(Sprite sprite) {
      int index = 0;
      int childId = MainCanvas.sprites[GameCore.safeIndexOf(sprite.id)].childCount > 0 ? MainCanvas.sprites[GameCore.safeIndexOf(sprite.id)].childIds[0] : -1;

      // childIds and childCount are re-read from the sprite table on every pass, so the loop
      // follows any change a child's update makes to this list; after the last child the index
      // wraps to 0 through the modulo just before the loop ends.
      while(index < MainCanvas.sprites[GameCore.safeIndexOf(sprite.id)].childCount) {
         updateActorTree(MainCanvas.sprites[GameCore.safeIndexOf(childId)]);
         int[] childIds = MainCanvas.sprites[GameCore.safeIndexOf(sprite.id)].childIds;
         ++index;
         childId = childIds[index % MainCanvas.sprites[GameCore.safeIndexOf(sprite.id)].childCount];
      }

      if (sprite.state != null && sprite.id >= 0) {
         // A sprite counts as moving when either step has magnitude 128 or more, or whenever
         // getLevel returns 3, whatever its steps.
         boolean movingX = !((GameScreen.getStepX(sprite.id) < 0 ? -GameScreen.getStepX(sprite.id) : GameScreen.getStepX(sprite.id)) < 128 && GameCore.getLevel(sprite.id) != 3);
         boolean movingY = !((GameLogic2.getStepY(sprite.id) < 0 ? -GameLogic2.getStepY(sprite.id) : GameLogic2.getStepY(sprite.id)) < 128 && GameCore.getLevel(sprite.id) != 3);
         boolean moving = movingX || movingY;
         boolean wasMoving = (sprite.stateFlags & 1) != 0;
         // The change from moving to still fires flag 8388608, bit 23, through setActorFlags once;
         // bit 0 of stateFlags then records the current moving state for the next comparison.
         if (!moving && wasMoving) {
            setActorFlags(sprite.id, 8388608);
         }

         sprite.stateFlags &= ~1;
         if (moving) {
            sprite.stateFlags |= 1;
         }
      }
   }

   /**
    * GameUtils.initBounds is called before the writes, and the arguments land out of order: left
    * and top in state[8] and state[10], offsetX and offsetY in state[9] and state[11].
    */
   public static void setActorOffsets(int actorId, int offsetX, int offsetY, int left, int top) {
      Sprite sprite = MainCanvas.sprites[GameCore.safeIndexOf(actorId)];
      GameUtils.initBounds(sprite);
      sprite.state[8] = left;
      sprite.state[10] = top;
      sprite.state[9] = offsetX;
      sprite.state[11] = offsetY;
   }

   /**
    * Ignored until spritesEnabled is set and for id -1.
    */
   public static void setActorFlags(int actorId, int flags) {
      // spritesEnabled gates every flag delivery, including the bubbling to parents below.
      if (!MainCanvas.spritesEnabled) {
         return;
      }

      if (actorId == -1) {
         return;
      }

      Sprite sprite = MainCanvas.sprites[GameCore.safeIndexOf(actorId)];
      // A sprite that has none of the flag bits in dirtyFlags passes the event to its parent; the
      // recursion ends at the first ancestor listening for one of the bits, or at parentId -1,
      // which returns above.
      if ((flags & sprite.dirtyFlags) == 0) {
         setActorFlags(sprite.parentId, flags);
         return;
      }

      int bits = flags;

      // Each set bit among the low 24 stamps extraList[bit] with the smoothed clock, so a combined
      // value of 5 records both bit 0 and bit 2.
      for(int bit = 0; bit < 24; ++bit) {
         if ((bits & 1) == 1) {
            sprite.extraList[bit] = MainCanvas.elapsedTime;
         }

         bits >>= 1;
      }

      // Flags 128 and 4096 snapshot the actor's blended X or Y into state[30] or state[31] at the
      // moment of the event.
      if (flags == 128) {
         sprite.state[30] = GameScreen.getBlendedX(actorId);
      }

      if (flags == 4096) {
         sprite.state[31] = GameScreen.getBlendedY(actorId);
      }

      // Sprites with bit 0x800 in flags are re-sorted for flag values 4 and 16.
      if ((flags == 4 || flags == 16) && (sprite.flags & 0x800) != 0) {
         GameLogic3.insertSorted(sprite.id);
      }

      if (flags == 131072) {
         // drop every effect attached to this actor
         for(int effect = 0; effect < MainCanvas.keyBindingCount; ++effect) {
            // Every key binding targeting this actor is removed by shifting later entries down a
            // place, field by field; the --effect below makes the loop re-check the entry that
            // just moved into this slot, so adjacent matches are all removed.
            if (MainCanvas.keyBindings[effect].target == actorId) {
               --MainCanvas.keyBindingCount;

               for(int i = effect; i < MainCanvas.keyBindingCount; ++i) {
                  MainCanvas.keyBindings[i].key = MainCanvas.keyBindings[i + 1].key;
                  MainCanvas.keyBindings[i].target = MainCanvas.keyBindings[i + 1].target;
                  MainCanvas.keyBindings[i].readyAt = MainCanvas.keyBindings[i + 1].readyAt;
                  MainCanvas.keyBindings[i].kind = MainCanvas.keyBindings[i + 1].kind;
               }

               --effect;
            }
         }
      }

      int action = sprite.values[0];
      int slotType = GameLogic2.getSlotValue(actorId, 1);
      // For values 64 and 1, waitFlag is set to whether modeFlag is 1, before any event handling.
      if (flags == 64 || flags == 1) {
         MainCanvas.waitFlag = MainCanvas.modeFlag == 1;
      }

      // Flag 1 triggers handleEvent only for slot type 18, while 64 triggers it for any actor and
      // then stops.
      if (flags == 1 && slotType == 18) {
         handleEvent(actorId, action);
      }

      if (flags == 64) {
         handleEvent(actorId, action);
         return;
      }

      // 65536 has no further effect here, and 16 only resets stateElapsed while state 9 is
      // current.
      if (flags != 65536) {
         if (flags == 16) {
            if ((MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0) == 9) {
               MainCanvas.stateElapsed = 0;
            }

            return;
         }

         // The test reduces to flags == 4: the actor is re-sorted, action 10 with retryFlag
         // re-clamps the menu list at its current X and Y 0, and actions 5, 6, 13 and 16 save the
         // slot type as the selection and remember the actor.
         if (flags != 1 && flags == 4) {
            GameLogic3.insertSorted(actorId);
            if (action == 10 && MainCanvas.retryFlag) {
               GameCore.setClampedScroll(MainCanvas.menuList, GameScreen.getBlendedX(MainCanvas.menuList), 0);
            }

            if (action == 6 || action == 5 || action == 16 || action == 13) {
               GameLogic2.setSavedSelection(GameLogic2.getSlotValue(actorId, 1));
               MainCanvas.selectedActor = actorId;
            }
         }
      }
   }

   public static void startTween(int target, int duration) {
      // The tween starts from the current scrollPos, not from a fixed origin.
      MainCanvas.slideBase = MainCanvas.scrollPos;
      // slideStart, slideDuration and slideDelta are set together with slideVelocity zeroed, so
      // restarting a tween mid-way clears the velocity it had.
      MainCanvas.slideStart = MainCanvas.elapsedTime;
      MainCanvas.slideDuration = duration;
      MainCanvas.slideDelta = target;
      MainCanvas.slideVelocity = 0;
   }

   /**
    * Three-way sign used by insertNode to tell whether two path steps point the same way.
    */
   private static int sign(int value) {
      if (value < 0) {
         return -1;
      }

      if (value > 0) {
         return 1;
      }

      return 0;
   }

   public static int min(int a, int b) {
      if (a < b) {
         return a;
      }

      return b;
   }

   /**
    * Zeroes every byte of bits; findPath uses it to reset its blocked and closed cell bitsets.
    */
   private static void clearBits(byte[] bits, int ignored) {
      int length = bits.length;

      for(int i = 0; i < length; ++i) {
         bits[i] = 0;
      }
   }

   /**
    * The bit lives in byte index >> 3 at position index & 7, least significant first: index 13
    * sets bit 5 of byte 1.
    */
   public static void setBit(byte[] bits, int index) {
      bits[index >> 3] |= (byte)(1 << (index & 7));
   }

   /**
    * Draws a sprite placed by its layout record when one exists. findSpriteLayout gives the offset
    * of a five-short record in spriteLayouts whose values 1 to 4 are an X and Y offset and a frame
    * width and height; the offset is added to x and y, the anchor is resolved against the frame,
    * and the sprite is drawn TOP | LEFT at the result.
    */
   public static void layoutSprite(int spriteId, int x, int y, int anchor, int orientation) {
      int layout = GameCore.findSpriteLayout(spriteId);
      boolean found;
      if (layout < 0) {
         found = false;
      } else {
         int offsetX = MainCanvas.spriteLayouts[layout + 1];
         int offsetY = MainCanvas.spriteLayouts[layout + 2];
         short frameWidth = MainCanvas.spriteLayouts[layout + 3];
         short frameHeight = MainCanvas.spriteLayouts[layout + 4];
         // Orientation 4 mirrors the X offset inside the frame and 5 the Y offset: a 30-wide frame
         // holding a 10-wide sprite at offset 4 gives 30 - 10 - 4 = 16.
         if (orientation != 0) {
            if (orientation == 4) {
               offsetX = frameWidth - GameLogic.getSpriteWidth(spriteId) - offsetX;
            } else if (orientation == 5) {
               offsetY = frameHeight - GameLogic2.getImageHeight(spriteId) - offsetY;
            }
         }

         int drawX = x + offsetX;
         int drawY = y + offsetY;
         // Anchors use the MIDP Graphics bits: 0xd masks RIGHT, LEFT and HCENTER, and 0x32 masks
         // BOTTOM, TOP and VCENTER. A 20 by 12 frame anchored HCENTER | TOP moves left by 10 and
         // not vertically, while BOTTOM would move it up by 12.
         if (anchor != 0) {
            if ((anchor & 0xd) == 8) {
               drawX -= frameWidth;
            } else if ((anchor & 0xd) == 1) {
               drawX -= frameWidth >> 1;
            }

            if ((anchor & 0x32) == 32) {
               drawY -= frameHeight;
            } else if ((anchor & 0x32) == 2) {
               drawY -= frameHeight >> 1;
            }
         }

         // The result is kept in layoutResult as shorts, with the record offset in slot 2, and
         // then copied back with anchor 20 (TOP | LEFT), since the alignment has already been
         // applied.
         MainCanvas.layoutResult[0] = (short)drawX;
         MainCanvas.layoutResult[1] = (short)drawY;
         MainCanvas.layoutResult[2] = (short)layout;
         found = true;
      }

      // Without a layout record the sprite is drawn at the given position with the caller's anchor
      // unchanged.
      if (found) {
         x = MainCanvas.layoutResult[0];
         y = MainCanvas.layoutResult[1];
         anchor = 20;
      }

      GameScreen.drawOrientedSprite(spriteId, x, y, anchor, orientation);
   }

   /**
    * Dispatches a menu action for an actor. Page, back and scroll actions are handled first; the
    * item actions 5, 6, 9, 13 and 16 are acted on only while the message queue is empty, and then
    * by the actor's slot type.
    */
   public static void handleEvent(int actorId, int action) {
      // In state 10 the first event arms exitDelay at 500 ms, which runStep counts down and
      // drawPanelBackground uses to slide its bar.
      if ((MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0) == 10 && MainCanvas.exitDelay < 0) {
         MainCanvas.exitDelay = 500;
      }

      // 20481 and 20482 page the help screen back or forward through adjustSelection.
      if (action == 20481) {
         adjustSelection(-1);
         return;
      }

      if (action == 20482) {
         adjustSelection(1);
         return;
      }

      // Action 14 presses back and carries on; none of the branches below match 14, so it ends at
      // the return before the item section.
      if (action == 14) {
         GameScreen.handleBackKey();
      }

      // Non-item actions, or any action while the queue holds messages, go through this branch,
      // and every path in it returns before the item section.
      if (action != 5 && action != 13 && action != 16 && action != 6 && action != 9 || MainCanvas.queueHead != MainCanvas.queueTail) {
         // Action 8 with an empty queue: before the intro is shown it presses back; outside play
         // it reinitializes in state 2 and presses back in any other state; during play it passes
         // the current menu item to handleKey with 1.
         if (action == 8 && MainCanvas.queueHead == MainCanvas.queueTail) {
            if (MainCanvas.introShown) {
               if (!MainCanvas.inGame && MainCanvas.introShown) {
                  if ((MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0) == 2) {
                     GameLogic3.reinitialize();
                     return;
                  }

                  GameScreen.handleBackKey();
                  return;
               }

               GameLogic2.handleKey(currentMenuItem(), 1);
               return;
            }

            GameScreen.handleBackKey();
            return;
         }

         if (action == 7 && MainCanvas.queueHead == MainCanvas.queueTail) {
            // The test reduces to introShown && inGame, where the current item goes to handleKey
            // with 0; otherwise a saved selection is run, but only in modeFlag 2.
            if (MainCanvas.introShown && (MainCanvas.inGame || !MainCanvas.introShown)) {
               GameLogic2.handleKey(currentMenuItem(), 0);
               return;
            }

            if (GameLogic3.getSavedSelection() > -1 && MainCanvas.modeFlag == 2) {
               GameScreen.runMenuAction(GameLogic3.getSavedSelection());
            }

            return;
         }

         // Actions 11 and 12 scroll the menu list by +80 or -80 in Y through setClampedScroll, and
         // other unmatched actions are ignored.
         if (action != 16640 && action != 16896) {
            if (action == 11) {
               GameCore.setClampedScroll(MainCanvas.menuList, GameScreen.getBlendedX(MainCanvas.menuList), GameScreen.getBlendedY(MainCanvas.menuList) + 80);
               return;
            }

            if (action == 12) {
               GameCore.setClampedScroll(MainCanvas.menuList, GameScreen.getBlendedX(MainCanvas.menuList), GameScreen.getBlendedY(MainCanvas.menuList) - 80);
               return;
            }

            return;
         }

         // Left and right actions are acted on only when the queue head is an entry shown (phase 2) with
         // a target on that side.
         if (MainCanvas.queueHead != MainCanvas.queueTail && MainCanvas.messageQueue[MainCanvas.queueHead].animMode > 0 && MainCanvas.messageQueue[MainCanvas.queueHead].animMode == 2) {
            Building head = MainCanvas.messageQueue[MainCanvas.queueHead];
            if (action == 16640 && head.leftTarget != -1) {
               GameCore.handleKeyEvent(head.leftTarget);
               return;
            }

            if (action == 16896 && head.rightTarget != -1) {
               GameCore.handleKeyEvent(head.rightTarget);
            }

            return;
         }

         return;
      }

      // Item handling continues only for actors whose getLevel is 1 or 2.
      if (GameCore.getLevel(actorId) != 1 && GameCore.getLevel(actorId) != 2 && actorId != MainCanvas.selectedActor) {
         return;
      }

      if (GameCore.getLevel(actorId) != 1 && GameCore.getLevel(actorId) != 2) {
         return;
      }

      int slotType = GameLogic2.getSlotValue(actorId, 1);
      // Types 18 and 19 are spinners for difficulty and stage. A negative slot value 2 means the
      // step comes from the key event, 196617 up and 196614 down, both applied if both are
      // present; otherwise slot value 5 gives the direction, positive meaning up.
      if (slotType == 18 || slotType == 19) {
         int direction = GameLogic2.getSlotValue(actorId, 5);
         // The difficulty spinner responds when the parent's level is 1, or in modeFlag 1 when the
         // actor's own level is 1, or when the actor's level is 2; an id of -1 looks up level 0,
         // and the stage spinner has no such check.
         boolean parentSelectable = GameCore.getLevel(actorId == -1 ? 0 : MainCanvas.sprites[GameCore.safeIndexOf(actorId)].parentId) == 1;
         if (MainCanvas.modeFlag == 1) {
            parentSelectable = GameCore.getLevel(actorId) == 1;
         }

         boolean selected = GameCore.getLevel(actorId) == 2;
         // Difficulty stays within 0 to 2 and the stage within 0 to
         // getHighestLevelCount(selectedWorld) - 1. Each is stored straight into options.
         if (slotType == 18 && (parentSelectable || selected)) {
            if (GameLogic2.getSlotValue(actorId, 2) < 0) {
               if (GameUtils.containsValue(MainCanvas.lastKeyEvent[0], 196617)) {
                  MainCanvas.difficulty = min(MainCanvas.difficulty + 1, 2);
               }

               if (GameUtils.containsValue(MainCanvas.lastKeyEvent[0], 196614)) {
                  MainCanvas.difficulty = GameLogic.max(MainCanvas.difficulty - 1, 0);
               }
            } else if (direction > 0) {
               MainCanvas.difficulty = min(MainCanvas.difficulty + 1, 2);
            } else {
               MainCanvas.difficulty = GameLogic.max(MainCanvas.difficulty - 1, 0);
            }

            // The new difficulty is written to the options slot that shortTable[774] names, and
            // the stage likewise to the slot named by shortTable[778].
            MainCanvas.options[MainCanvas.shortTable[774]] = (byte)MainCanvas.difficulty;
         }

         if (slotType == 19) {
            if (GameLogic2.getSlotValue(actorId, 2) < 0) {
               if (GameUtils.containsValue(MainCanvas.lastKeyEvent[0], 196617)) {
                  MainCanvas.selectedStage = min(MainCanvas.selectedStage + 1, GameCore.getHighestLevelCount(MainCanvas.selectedWorld) - 1);
               }

               if (GameUtils.containsValue(MainCanvas.lastKeyEvent[0], 196614)) {
                  MainCanvas.selectedStage = GameLogic.max(MainCanvas.selectedStage - 1, 0);
               }
            } else if (direction > 0) {
               MainCanvas.selectedStage = min(MainCanvas.selectedStage + 1, GameCore.getHighestLevelCount(MainCanvas.selectedWorld) - 1);
            } else {
               MainCanvas.selectedStage = GameLogic.max(MainCanvas.selectedStage - 1, 0);
            }

            MainCanvas.options[MainCanvas.shortTable[778]] = (byte)MainCanvas.selectedStage;
         }
      }

      // Types 17, 1 and 21 go to the final else: type 1 raises exitFlag unless options[2] is 1,
      // which enterState sets, and state 9 is pushed unless it is already current.
      if (slotType != 17 && slotType != 1 && slotType != 21) {
         if (slotType == 22) {
            enterState(6000);
            return;
         }

         if (slotType == 15) {
            enterState(4300);
            return;
         }

         // Types 26 to 30 pick worlds 0 to 4. The choice is ignored while a switch is pending and
         // taken only for an unlocked world other than the selected one; runStep applies it on the
         // next frame with a non-zero step.
         if (slotType >= 26 && slotType <= 30) {
            if (MainCanvas.worldSwitchDelay > 0) {
               return;
            }

            int world = slotType - 26;
            if (GameScreen.isUnlocked(world, 0) && world != MainCanvas.selectedWorld) {
               MainCanvas.worldSwitchDelay = 1;
               MainCanvas.pendingWorld = world;
            }

            return;
         }

         // Type 25 always commits world and stage and enters 4300; a type 19 event does so only
         // when lastKeyEvent[0] holds 131087 or 44, after the spinner step above has already run.
         if (slotType == 25 || slotType == 19 && (GameUtils.containsValue(MainCanvas.lastKeyEvent[0], 131087) || GameUtils.containsValue(MainCanvas.lastKeyEvent[0], 44))) {
            MainCanvas.currentWorld = MainCanvas.selectedWorld;
            MainCanvas.currentStage = MainCanvas.selectedStage;
            enterState(4300);
            return;
         }

         if (slotType == 24) {
            GameScreen.handleBackKey();
            return;
         }

         // Type 20 runs its menu action only when isUnlocked(0, 2) holds and otherwise does
         // nothing; every other type reaching the else is saved as the selection and run.
         if (slotType == 20) {
            if (GameScreen.isUnlocked(0, 2)) {
               GameScreen.runMenuAction(slotType);
               return;
            }
         } else {
            if (slotType == 22 && MainCanvas.modeFlag == 1) {
               enterState(6000);
               return;
            }

            GameLogic2.setSavedSelection(slotType);
            GameScreen.runMenuAction(slotType);
         }
      } else {
         if (slotType == 1 && MainCanvas.options[2] != 1) {
            MainCanvas.exitFlag = true;
         }

         if ((MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0) != 9) {
            GameLogic.pushState(9);
         }
      }
   }

   /**
    * Paints the panel behind the menus on the 128 by 160 screen: a solid fill, then, unless
    * resumeFlag is set, a top bar built from sprites 59, 3, 4 and 5 and a progress bar showing how
    * many of 50 level records are complete.
    */
   public static void drawPanelBackground(int world, int x, int y) {
      MainCanvas.graphics.setColor(1455199);
      MainCanvas.graphics.fillRect(x, 0, 128, 160);
      if (MainCanvas.resumeFlag) {
         return;
      }

      // Outside state 10 the bar is drawn in place; in state 10 it appears only during the last
      // 125 ms of exitDelay, sliding from y -19 towards 0 as elapsed runs from 375 to 500, so
      // exitDelay 125 is its start and 0 its end.
      if ((MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0) != 10) {
         GameUtils.drawTiled(59, 0, 0, 128, 19);
      } else if (MainCanvas.exitDelay >= 0 && MainCanvas.exitDelay < 125) {
         int elapsed = 500 - MainCanvas.exitDelay;
         GameUtils.drawTiled(59, 0, GameUtils.lerpValue(-19, 0, elapsed - 375, 125), 128, 19);
      }

      GameUtils.setClipRect(0, 0, 128, 160);
      if ((MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0) != 10) {
         GameScreen.drawOrientedSprite(3, 4, 14, Graphics.TOP | Graphics.LEFT, 0);
      }

      if ((MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0) != 10) {
         GameUtils.drawTiled(4, 8, 14, 111, 4);
      }

      if ((MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0) != 10) {
         GameScreen.drawOrientedSprite(5, 119, 14, Graphics.TOP | Graphics.LEFT, 0);
      }

      int completed = 0;

      // levelRecords holds three ints per level, and a first int of 1 counts the level as
      // complete.
      for(int i = 0; i < 50; ++i) {
         if (MainCanvas.levelRecords[i * 3] == 1) {
            ++completed;
         }
      }

      // The bar spans 117 pixels at 50 completions, so 25 completions give 25 * 117 / 50 = 58.
      int barWidth = completed * 117 / 50;
      MainCanvas.graphics.setColor(65280);
      if ((MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0) != 10) {
         GameUtils.drawTiled(6, 5, 15, barWidth, 2);
      }
   }

   /**
    * Draws the full background while not in game after the intro, one plain fill for states that
    * isNone accepts, and a different plain fill otherwise.
    */
   public static void drawMenuBackground() {
      if (!MainCanvas.inGame && MainCanvas.introShown) {
         GameScreen.drawBackground();
         return;
      }

      if (GameLogic3.isNone(MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0)) {
         MainCanvas.graphics.setColor(3514852);
         MainCanvas.graphics.fillRect(0, 0, 128, 160);
         return;
      }

      MainCanvas.graphics.setColor(1455199);
      MainCanvas.graphics.fillRect(0, 0, 128, 160);
   }

   /**
    * Loads each module whose bit is set in modules and clear in loadedModules, then marks it
    * loaded; bits without a case are only marked. Module 3 brings sprite layouts, image group 2
    * and string group 3, and modules 4, 5 and 6 bring image groups 3, 5 and 4.
    */
   public static void loadModules(int modules) {
      int bit = 1;

      for(int module = 0; module <= 31; ++module) {
         if ((modules & bit) != 0 && (MainCanvas.loadedModules & bit) == 0) {
            switch(module) {
            case 3:
               MainCanvas.spriteLayouts = GameLogic2.readShortArray(0, 0, 730, null);
               // Each layout record is five shorts, so the count is the length over 5;
               // layoutResult is the scratch record layoutSprite writes.
               MainCanvas.spriteLayoutCount = MainCanvas.spriteLayouts.length / 5;
               MainCanvas.layoutResult = new short[5];
               short[] entry = new short[5];
               int length = MainCanvas.spriteLayouts.length;

               // insertion sort of the five-short records by their first value
               for(int i = 5; i < length; i += 5) {
                  // Each record is held in entry while larger predecessors slide up one record,
                  // then it drops into the gap. The strict > keeps records with equal keys in
                  // their file order, and nothing is copied back when the record was already in
                  // place.
                  short key = MainCanvas.spriteLayouts[i];
                  System.arraycopy(MainCanvas.spriteLayouts, i, entry, 0, 5);

                  int j;
                  for(j = i; j > 0 && MainCanvas.spriteLayouts[j - 5] > key; j -= 5) {
                     System.arraycopy(MainCanvas.spriteLayouts, j - 5, MainCanvas.spriteLayouts, j, 5);
                  }

                  if (j != i) {
                     System.arraycopy(entry, 0, MainCanvas.spriteLayouts, j, 5);
                  }
               }

               GameUtils.loadImageGroup(2);
               loadStrings(3);
               break;
            case 4:
               GameUtils.loadImageGroup(3);
               break;
            case 5:
               GameUtils.loadImageGroup(5);
               break;
            case 6:
               GameUtils.loadImageGroup(4);
               break;
            default:
               break;
            }

            MainCanvas.loadedModules |= bit;
         }

         bit <<= 1;
      }
   }

   /**
    * Reverses loadModules for each module that is both requested and loaded: it drops the layout
    * arrays, clears the image groups and unloads string group 3, asks the VM to collect, and
    * clears the module's bit so a later loadModules reloads it.
    */
   public static void unloadModules(int modules) {
      int bit = 1;

      for(int module = 0; module <= 31; ++module) {
         if ((modules & bit) != 0 && (MainCanvas.loadedModules & bit) != 0) {
            switch(module) {
            case 3:
               MainCanvas.spriteLayouts = null;
               MainCanvas.layoutResult = null;
               clearImageGroup(2);
               GameCore.unloadStrings(3);
               break;
            case 4:
               clearImageGroup(3);
               break;
            case 5:
               clearImageGroup(5);
               break;
            case 6:
               clearImageGroup(4);
               break;
            default:
               break;
            }

            System.gc();
            MainCanvas.loadedModules &= ~bit;
         }

         bit <<= 1;
      }
   }

   /**
    * Top of the menu navigation stack, or -1 when pathLength is 0 or less.
    */
   public static int currentMenuItem() {
      if (MainCanvas.pathLength <= 0) {
         return -1;
      }

      return MainCanvas.menuStack[MainCanvas.pathLength - 1];
   }

   /**
    * Draws a menu button for an actor: an icon sprite when slot value 2 is set, otherwise a framed
    * text label, highlighted for levels 1 and 2, with an on/off suffix for toggle types.
    */
   public static void drawActorLabel(int actorId, int x, int y, int width, int height) {
      int level = GameCore.getLevel(actorId);
      int slotType = GameLogic2.getSlotValue(actorId, 1);
      // Each slot type has four values at shortTable[701 + type * 4]. A first value of 4 marks a
      // toggle, and the next value is the options index it shows.
      boolean hasToggle = MainCanvas.shortTable[701 + (slotType << 2)] == 4;
      boolean highlighted = false;
      if (level == 2 || level == 1) {
         highlighted = true;
      }

      // An icon replaces the whole button, so neither frames nor toggle text are drawn for it.
      int icon = GameLogic2.getSlotValue(actorId, 2);
      if (icon != -1) {
         GameScreen.drawOrientedSprite(icon, x, y, Graphics.TOP | Graphics.LEFT, 0);
         return;
      }

      // The expression reduces to (fontHeight + 8 - fontHeight) >> 1 = 4, placing the text 4
      // pixels below y inside the fontHeight + 8 button height that createText uses.
      int textY = y + (GameLogic3.getFontHeight(0) + 8 - GameLogic3.getFontHeight(0) >> 1);
      String label = getActorName(actorId);
      // Spinner types show the current value instead of the actor's label: strings from 89 on for
      // difficulty and from 93 on for stage.
      if (slotType == 18) {
         label = MainCanvas.strings[89 + MainCanvas.difficulty];
      }

      if (slotType == 19) {
         label = MainCanvas.strings[93 + MainCanvas.selectedStage];
      }

      if (label != null && label.length() > 0) {
         GameUtils.measureText(0, label);
         if (hasToggle) {
            if (GameUtils.measureText(0, MainCanvas.strings[8]) >= GameUtils.measureText(0, MainCanvas.strings[9])) {
               GameUtils.measureText(0, MainCanvas.strings[8]);
            } else {
               GameUtils.measureText(0, MainCanvas.strings[9]);
            }
         }

         // Frame 10107 is drawn for every label, with 10110 layered on top when highlighted.
         GameLogic3.drawButtonFrame(10107, x, y, width);
         if (highlighted) {
            GameLogic3.drawButtonFrame(10110, x, y, width);
         }

         MainCanvas.graphics.setColor(16777215);
         if (highlighted) {
            MainCanvas.graphics.setColor(4415641);
         }

         // The label is centred on the button; the toggle text starts label width + 2 pixels right
         // of that centre, showing strings[8] when the option named by shortTable[702 + type * 4]
         // is 1 and strings[9] otherwise.
         int centerX = x + width / 2;
         GameCore.drawText(0, label, centerX, textY, Graphics.TOP | Graphics.HCENTER);
         if (hasToggle) {
            int toggleX = centerX + (GameUtils.measureText(0, label) + 2);
            GameCore.drawText(0, MainCanvas.options[MainCanvas.shortTable[701 + ((slotType << 2) + 1)]] == 1 ? MainCanvas.strings[8] : MainCanvas.strings[9], toggleX, textY, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   /**
    * Creates a clickable label in the bottom-right corner of the 128 by 160 screen and returns its
    * id. The size comes from the sprite when spriteId is not -1, else from the text: width + 20 in
    * states isNone rejects, width + 10 in state 2 overriding that, height fontHeight + 8, or bare
    * sizes in isNone states. Text 40 wide in an ordinary state gives a label 60 wide at x 68, its
    * bottom 2 pixels above the screen edge.
    */
   public static int createText(String text, int spriteId) {
      int state = MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0;
      int width;
      int height;
      if (spriteId != -1) {
         width = GameLogic.getSpriteWidth(spriteId);
         height = GameLogic2.getImageHeight(spriteId);
      } else {
         width = GameUtils.measureText(0, text);
         if (!GameLogic3.isNone(MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0)) {
            width += 20;
         }

         if (state == 2) {
            width = GameUtils.measureText(0, text) + 10;
         }

         height = GameLogic3.getFontHeight(0) + 8;
         if (GameLogic3.isNone(MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0)) {
            height = GameLogic3.getFontHeight(0);
         }
      }

      int left = 128 - width;
      int top = 158 - height;
      if (GameLogic3.isNone(MainCanvas.hasSelection && MainCanvas.selectedIndex >= 0 ? MainCanvas.menuItems[MainCanvas.selectedIndex] : 0)) {
         top = 160 - height;
      }

      // spriteId is stored as slot value 1, and key binding 43 is added before the sort depth is
      // set.
      int label = GameScreen.createLabel(8, 0, text, left, top, width, height);
      GameUtils.setSlotValue(label, 1, spriteId);
      GameUtils.setNodeFlags(label, 128, false);
      GameLogic3.addKeyBinding(label, 43, 1);
      GameLogic2.setSortDepth(label, 7427351);
      return label;
   }

   public static int getCountedScore() {
      if (MainCanvas.introStartTime < 0) {
         return 0;
      }

      // Counts the level's score up from 0 over the first second after introStartTime. A score
      // of 50 at 400 ms gives 20. Before the start, or with a negative elapsed time, it is 0.
      int elapsed = MainCanvas.elapsedTime - MainCanvas.introStartTime;
      // Past 1000 ms the value is pinned to score exactly, so integer rounding never leaves it
      // short of the full score.
      int counted = MainCanvas.score * elapsed / 1000;
      if (elapsed > 1000) {
         counted = MainCanvas.score;
      }

      if (counted < 0) {
         counted = 0;
      }

      return counted;
   }

   /**
    * Only code 4300 does work, drawing the background and the root sprite; 0, 4800 and any other
    * code do nothing.
    */
   public static void handleMenuCode(int code) {
      switch(code) {
      case 0:
         return;
      case 4300:
         GameScreen.drawBackground();
         GameLogic2.drawRootSprite();
         break;
      case 4800:
         return;
      default:
         break;
      }
   }

   /**
    * Starts a new scene: options[2] is set to 1 and saved first, which handleEvent checks before
    * raising exitFlag; before the intro has been shown dialogOpen is raised, so runStep routes
    * frames to handleTransition instead of its own timers.
    */
   public static void enterState(int state) {
      MainCanvas.options[2] = 1;
      GameCore.saveOptions();
      GameLogic3.initState();
      if (!MainCanvas.introShown) {
         MainCanvas.dialogOpen = true;
      }

      GameLogic.initScene(state);
   }

   /**
    * Matches up to four items held by unit against the ready part of orderQueue. It returns true
    * only when every item matched, the unit holds nothing afterwards and it held at least one item
    * to begin with.
    */
   public static boolean serveOrder(int unit) {
      boolean allFound = true;
      int count = min(4, GameLogic.countItemsOfOwner(unit));
      int initialCount = count;

      for(int slot = 0; slot < count; ++slot) {
         int item = GameScreen.findNthOwnedItem(unit, slot);
         int pending = 0;
         boolean found;

         while(true) {
            // Only the first orderQueueReady entries are searched for a match.
            if (pending >= MainCanvas.orderQueueReady) {
               found = false;
               break;
            }

            // Besides an exact match, a held 108 serves a queued 109 and a held 111 serves a
            // queued 112 for 15 points, and a held 35 serves a queued 36 for 25 points.
            boolean bonusItem = item == 108 && MainCanvas.orderQueue[pending] == 109 || item == 111 && MainCanvas.orderQueue[pending] == 112;
            boolean specialItem = item == 35 && MainCanvas.orderQueue[pending] == 36;
            if (MainCanvas.orderQueue[pending] != item && !bonusItem && !specialItem) {
               ++pending;
               continue;
            }

            // Removal shifts the pending list left over orderQueueCapacity entries. This reads index orderQueueCapacity, so
            // the array needs at least orderQueueCapacity + 1 entries.
            for(int i = pending; i < MainCanvas.orderQueueCapacity; ++i) {
               MainCanvas.orderQueue[i] = MainCanvas.orderQueue[i + 1];
            }

            // The freed tail slot is set to -1 and the ready count drops, keeping the ready
            // entries packed at the front.
            MainCanvas.orderQueue[MainCanvas.orderQueueCapacity - 1] = -1;
            --MainCanvas.orderQueueReady;
            if (bonusItem) {
               GameLogic3.addScore(15);
               // The floating text sits at the player unit's cell, fields 6 and 7 in 10-bit fixed
               // point scaled by 3 to pixels, and 52 pixels lower, the same vertical offset
               // drawObjects uses.
               GameScreen.addFloatingText(16722132, 66, 15, (MainCanvas.unitData[(MainCanvas.playerUnit - 1) * 25 + 6] >> 10) * 3,
                     (MainCanvas.unitData[(MainCanvas.playerUnit - 1) * 25 + 7] >> 10) * 3 + 52, 2000, 1);
            }

            if (specialItem) {
               GameLogic3.addScore(25);
               GameScreen.addFloatingText(16722132, 67, 25, (MainCanvas.unitData[(MainCanvas.playerUnit - 1) * 25 + 6] >> 10) * 3,
                     (MainCanvas.unitData[(MainCanvas.playerUnit - 1) * 25 + 7] >> 10) * 3 + 52, 2000, 1);
            }

            found = true;
            break;
         }

         if (found) {
            // free the matching item slot held by this unit
            int match = 0;

            // waitingIds holds the owning unit in its upper 16 bits; the slot-th entry owned by
            // this unit is freed.
            for(int i = 0; i < 60; ++i) {
               if (MainCanvas.waitingIds[i] >> 16 == unit) {
                  if (match == slot) {
                     MainCanvas.waitingIds[i] = -1;
                     break;
                  }

                  ++match;
               }
            }

            // Stepping slot and count back makes the loop retry the same slot number against the
            // shorter set that remains: with count 2, a match at slot 0 leaves slot 0 and count 1.
            --slot;
            --count;
         } else {
            allFound = false;
            // A miss clears field 21 of the unit's record and moves on, so later items are still
            // tried.
            MainCanvas.unitData[(unit - 1) * 25 + 21] = 0;
         }
      }

      return allFound && GameLogic.countItemsOfOwner(unit) == 0 && initialCount > 0;
   }

   public static int getFirstSeatUnit(int index, int column) {
      // seatIds keeps four ints per index, and the first of each group is returned.
      return MainCanvas.seatIds[index << 2];
   }

   public static int findStationIndex(int type, int value) {
      for(int i = 0; i < MainCanvas.stationList.length / 3; ++i) {
         // The first station whose packed cell matches both parts is returned, or -1 when none
         // does; a packed 0x0003FFFF has type 3 and value -1 through the short cast.
         int entry = GameLogic2.getStationCell(i);
         // stationList has three ints per entry. The packed entry holds the type in the high 16
         // bits and a signed 16-bit value in the low 16.
         if (type == entry >> 16 && value == (short)entry) {
            return i;
         }
      }

      return -1;
   }

   public static void setStationState(int index, int value) {
      // stationRecords has five ints per station with the state first; storing 0 skips the
      // completion test entirely.
      MainCanvas.stationRecords[index * 5] = value;
      if (value != 0) {
         boolean allSet = true;

         // Once every station has a non-zero state, pending index 1 is set.
         for(int i = 0; i < MainCanvas.stationList.length / 3; ++i) {
            if (MainCanvas.stationRecords[i * 5] == 0) {
               allSet = false;
               break;
            }
         }

         if (allSet) {
            GameCore.setPendingIndex(1);
         }
      }
   }

   /**
    * Takes the first free slot among 30 unit records of 25 ints, free meaning field 0 (the type)
    * is 0, fills it, and returns the 1-based unit number base / 25 + 1, or -1 when every slot is
    * taken.
    */
   public static int spawnUnit(int type, int group, int lane) {
      for(int base = 0; base < 750; base += 25) {
         if (MainCanvas.unitData[base] == 0) {
            for(int i = 0; i < 25; ++i) {
               MainCanvas.unitData[base + i] = 0;
            }

            MainCanvas.unitData[base] = type;
            // Field 12 starts at 100 and, for types 1, 3 and 4, is scaled by a percent; each
            // listed difficulty gives 100, while a difficulty outside 0 to 2 leaves percent and so
            // field 12 at 0. insertNode scales path costs by this field over 250.
            MainCanvas.unitData[base + 12] = 100;
            if (type == 1 || type == 3 || type == 4) {
               int percent = 0;
               switch(MainCanvas.difficulty) {
               case 0:
                  percent = 100;
                  break;
               case 1:
                  percent = 100;
                  break;
               case 2:
                  percent = 100;
                  break;
               default:
                  break;
               }

               // Type 3 in world 0 stage 6 and type 4 in world 3 stage 7 get half as much again:
               // 100 * 15 / 10 = 150.
               if (type == 3 && MainCanvas.currentWorld == 0 && MainCanvas.currentStage == 6 || type == 4 && MainCanvas.currentWorld == 3 && MainCanvas.currentStage == 7) {
                  percent = percent * 15 / 10;
               }

               MainCanvas.unitData[base + 12] = MainCanvas.unitData[base + 12] * percent / 100;
            }

            MainCanvas.unitData[base + 14] = GameCore.lookupValue(type);
            MainCanvas.unitData[base + 15] = 99999;
            MainCanvas.unitData[base + 19] = lane;
            MainCanvas.unitData[base + 20] = group;
            MainCanvas.unitData[base + 18] = -1;
            MainCanvas.unitData[base + 1] = 2;
            MainCanvas.unitData[base + 22] = 0;
            MainCanvas.unitData[base + 24] = 0;
            if (type == 2) {
               // A type 2 unit in a group with lane above 0 copies field 23 from the group's
               // lane-0 member when one exists; otherwise field 23 is drawn at random from the
               // unitTypes loaded by loadLevel. Fields 14 and 15 then follow from that value.
               if (group >= 0 && lane > 0) {
                  // follow the unit type of the group's leader when there is one
                  int leader = -1;
                  if (group >= 0) {
                     for(int unit = 1; unit <= 30; ++unit) {
                        if (MainCanvas.unitData[(unit - 1) * 25 + 20] == group && MainCanvas.unitData[(unit - 1) * 25 + 19] == 0) {
                           leader = unit;
                           break;
                        }
                     }
                  }

                  if (leader > 0) {
                     MainCanvas.unitData[base + 23] = MainCanvas.unitData[(leader - 1) * 25 + 23];
                  } else {
                     MainCanvas.unitData[base + 23] = MainCanvas.unitTypes[GameLogic3.nextRandom() % MainCanvas.unitTypeCount];
                  }
               } else {
                  MainCanvas.unitData[base + 23] = MainCanvas.unitTypes[GameLogic3.nextRandom() % MainCanvas.unitTypeCount];
               }

               MainCanvas.unitData[base + 14] = GameCore.lookupValue(MainCanvas.unitData[base + 23]);
               MainCanvas.unitData[base + 15] = GameLogic2.getScaledValue(MainCanvas.unitData[base + 23]);
            } else {
               MainCanvas.unitData[base + 23] = -1;
            }

            switch(type) {
            case 1:
               MainCanvas.unitData[base + 2] = 0;
               break;
            case 2: {
               int seed;
               if (group >= 0) {
                  seed = group;
               } else {
                  seed = GameLogic3.nextRandom() % 10;
               }

               // kind is 1 for field 23 values 2000 to 2006 and -2 otherwise, and parity adds 0 or
               // 1, so frame starts as -2, -1, 1 or 2. The remapping chain turns 1 into 2 and
               // leaves the rest, so values 2000 to 2006 always get frame 2 and others -2 or -1.
               int parity = GameLogic3.abs(lane + seed) % 2;
               int kind = -2;
               switch(MainCanvas.unitData[base + 23]) {
               case 2000:
               case 2001:
               case 2002:
               case 2003:
               case 2004:
               case 2005:
               case 2006:
                  kind = 1;
                  break;
               default:
                  break;
               }

               int frame = kind + parity;
               if (frame == 3) {
                  frame = 1;
               }

               if (frame == 5) {
                  frame = 1;
               }

               if (frame == 11) {
                  frame = 1;
               }

               if (frame == 9) {
                  frame = 1;
               }

               if (frame == 7) {
                  frame = 1;
               }

               if (frame == 13) {
                  frame = 1;
               }

               if (frame == 1) {
                  frame = 2;
               }

               if (frame == 4) {
                  frame = 2;
               }

               if (frame == 6) {
                  frame = 2;
               }

               if (frame == 12) {
                  frame = 2;
               }

               if (frame == 10) {
                  frame = 2;
               }

               if (frame == 8) {
                  frame = 2;
               }

               if (frame == 14) {
                  frame = 2;
               }

               MainCanvas.unitData[base + 2] = frame;
               break;
            }
            case 3:
               MainCanvas.unitData[base + 2] = 15;
               break;
            case 4:
               // Type 4 takes one frame per world, 20 in world 0 up to 23 in world 3.
               MainCanvas.unitData[base + 2] = 20 + MainCanvas.currentWorld;
               break;
            case 6:
               MainCanvas.unitData[base + 2] = 27;
               break;
            case 8:
               MainCanvas.unitData[base + 2] = 29;
               break;
            default:
               break;
            }

            int unit = 1 + base / 25;
            GameScreen.setUnitAnimation(unit, 0);
            // Type 2 units start at the customer spawn point, others at the spawn point shifted 4
            // cells right per lane. X and Y are packed into the upper and lower 16 bits and
            // unpacked as 10-bit fixed point, the short cast restoring a negative Y.
            int position = type == 2 ? MainCanvas.customerSpawnX << 16 & ~0xffff | MainCanvas.customerSpawnY & 0xffff : MainCanvas.spawnX + lane * 4 << 16 & ~0xffff | MainCanvas.spawnY & 0xffff;
            GameLogic3.setUnitPosition(unit, position >> 16 << 10, (short)position << 10);
            return unit;
         }
      }

      return -1;
   }

   /**
    * Counts units 1 to 30 whose group field 20 equals this unit's, the unit itself included once.
    */
   public static int countSameGroup(int unit) {
      int group = MainCanvas.unitData[(unit - 1) * 25 + 20];
      int count = 0;

      for(int other = 1; other <= 30; ++other) {
         if (MainCanvas.unitData[(other - 1) * 25 + 20] == group || unit == other) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Returns the first type-2 unit with status field 1 equal to 4, field 18 equal to target and at
    * least one owned item, or -1.
    */
   public static int findWaitingCustomer(int target) {
      for(int base = 0; base < 750; base += 25) {
         if (MainCanvas.unitData[base] == 2) {
            int status = MainCanvas.unitData[base + 1];
            int unit = base / 25 + 1;
            if (status == 4 && target == MainCanvas.unitData[base + 18] && GameLogic.countItemsOfOwner(unit) > 0) {
               return unit;
            }
         }
      }

      return -1;
   }

   /**
    * Best-first grid search over a 70 by 36 cell map from start to goal; on success the route is
    * written as corner points into the unit's path through insertNode and true is returned. False
    * means start equals goal or the open list ran dry. Node records in pathNodes are six shorts:
    * cost so far, estimate, x, y, parent, and next link in the free or open list.
    */
   public static boolean findPath(int unit, int startX, int startY, int goalX, int goalY, int ignored) {
      clearBits(MainCanvas.blockedCells, 0);
      GameLogic2.fillShorts(MainCanvas.pathNodes, 0);

      // Tile values 1 to 8 block a cell. Columns 60 to 69 lie outside the 60-wide tile map and
      // inherit the blocked state of the row's last tile, since cell holds the value at column 59
      // after the inner loop.
      for(int row = 0; row < 36; ++row) {
         byte cell = 0;

         for(int col = 0; col < 60; ++col) {
            if ((cell = MainCanvas.tileMap[row * 60 + col]) > 0 && cell < 9) {
               setBit(MainCanvas.blockedCells, row * 70 + col);
            }
         }

         if (cell > 0 && cell < 9) {
            for(int col = 60; col < 70; ++col) {
               setBit(MainCanvas.blockedCells, row * 70 + col);
            }
         }
      }

      // clearTable runs before the start == goal test, so it runs for every request.
      GameLogic2.clearTable(unit);
      if (startX == goalX && startY == goalY) {
         return false;
      }

      clearBits(MainCanvas.closedCells, 0);

      // All 2520 nodes, one per cell, are chained into the free list through field 5, the last
      // ending with -1.
      for(int i = 0; i < 2520; ++i) {
         MainCanvas.pathNodes[i * 6 + 5] = (short)(i == 2519 ? -1 : i + 1);
      }

      MainCanvas.freeNodeHead = 0;
      MainCanvas.openListHead = -1;
      MainCanvas.goalX = goalX;
      MainCanvas.goalY = goalY;
      MainCanvas.pathCost = 0;
      GameScreen.addPathNode(startX, startY, -1, 0);

      // Each pass removes the head of the open list and expands it; insertIntoOpenList decides the
      // order, so the head is the next node to expand.
      while(MainCanvas.openListHead != -1) {
         int node = MainCanvas.openListHead;
         if (MainCanvas.openListHead != -1) {
            MainCanvas.openListHead = MainCanvas.pathNodes[MainCanvas.openListHead * 6 + 5];
         }

         short cost = MainCanvas.pathNodes[node * 6];
         short nodeX = MainCanvas.pathNodes[node * 6 + 2];
         short nodeY = MainCanvas.pathNodes[node * 6 + 3];

         for(int dy = -1; dy <= 1; ++dy) {
            for(int dx = -1; dx <= 1; ++dx) {
               int nextX = nodeX + dx;
               int nextY = nodeY + dy;
               // Only neighbours sharing a row or column with the node, inside the grid and not
               // blocked, are considered.
               if (nextX >= 0 && nextX < 70 && nextY >= 0 && nextY < 36 && (dx == 0 || dy == 0)
                     && GameScreen.getBit(MainCanvas.blockedCells, nextY * 70 + nextX) == 0) {
                  if (GameScreen.getBit(MainCanvas.closedCells, nextY * 70 + nextX) == 0) {
                     int added = GameScreen.addPathNode(nextX, nextY, node, cost + GameScreen.getMoveCost(dx, dy, nextX, nextY));
                     // The goal test happens when a neighbour is generated, not when it is
                     // expanded, so the first route to reach the goal cell is taken.
                     if (nextX == goalX && nextY == goalY) {
                        // turn the parent links into a forward chain
                        int next = -1;
                        short parent;
                        // Reversing the parent links turns field 4 into a next pointer from the
                        // start towards the goal; the walk below begins at node 0, the first slot
                        // of the reset free list and so the start node.
                        for(int i = added; i >= 0; i = parent) {
                           parent = MainCanvas.pathNodes[i * 6 + 4];
                           MainCanvas.pathNodes[i * 6 + 4] = (short)next;
                           next = i;
                        }

                        short step = 0;
                        int total = MainCanvas.pathCost;
                        short prevX = -100;
                        short prevY = -100;

                        do {
                           short stepX = MainCanvas.pathNodes[step * 6 + 2];
                           short stepY = MainCanvas.pathNodes[step * 6 + 3];
                           // When pathCost is positive the first point is written with cost 0
                           // before the running total; each later point adds 100 for a straight
                           // step or 140 when both coordinates change.
                           if (prevX == -100 && total > 0) {
                              insertNode(unit, stepX, stepY, 0);
                           }

                           if (prevX != -100 && prevY != -100) {
                              if (GameLogic3.abs(stepX - prevX) + GameLogic3.abs(stepY - prevY) == 2) {
                                 total += 140;
                              } else {
                                 total += 100;
                              }
                           }

                           prevX = stepX;
                           prevY = stepY;
                           insertNode(unit, stepX, stepY, total);
                        } while((step = MainCanvas.pathNodes[step * 6 + 4]) != -1);

                        // When the unit's path now has a first point, field 13 of its record is
                        // reset to 0.
                        if (MainCanvas.unitPaths[(unit - 1) * 3 * 60] >= 0) {
                           MainCanvas.unitData[(unit - 1) * 25 + 13] = 0;
                        }

                        return true;
                     }
                  } else {
                     // cheaper route to a node that is still open
                     int newCost = cost + GameScreen.getMoveCost(dx, dy, nextX, nextY);
                     int previous = -1;
                     int estimate = newCost + GameLogic3.distanceCost(nextX, nextY);
                     short nextOpen;

                     for(int open = MainCanvas.openListHead; open != -1; open = nextOpen) {
                        nextOpen = MainCanvas.pathNodes[open * 6 + 5];
                        // An open node for the same cell is updated only when the new estimate is
                        // lower: cost, estimate and parent are replaced, and the node is unlinked
                        // and reinserted so the open list order reflects the new estimate.
                        if (MainCanvas.pathNodes[open * 6 + 2] == nextX && MainCanvas.pathNodes[open * 6 + 3] == nextY && estimate < MainCanvas.pathNodes[open * 6 + 1]) {
                           MainCanvas.pathNodes[open * 6] = (short)newCost;
                           MainCanvas.pathNodes[open * 6 + 1] = (short)estimate;
                           MainCanvas.pathNodes[open * 6 + 4] = (short)node;
                           MainCanvas.pathNodes[open * 6 + 5] = -1;
                           if (previous == -1) {
                              MainCanvas.openListHead = nextOpen;
                           } else {
                              MainCanvas.pathNodes[previous * 6 + 5] = nextOpen;
                           }

                           GameScreen.insertIntoOpenList(open);
                        }

                        previous = open;
                     }
                  }
               }
            }
         }
      }

      // No path: the open list emptied without generating the goal cell.
      return false;
   }

   /**
    * Appends a point to the unit's path of 60 entries of three shorts (cost, x, y), a cost of -1
    * marking the end. The cost is scaled by field 12 of the unit's record over 250, so 500 with
    * field 12 of 100 becomes 200; when all 60 entries are in use the point is dropped.
    */
   private static void insertNode(int unit, int x, int y, int cost) {
      int scaledCost = cost * MainCanvas.unitData[(unit - 1) * 25 + 12] / 250;
      int offset = (unit - 1) * 3 * 60;
      int lastX = -1;
      int lastY = -1;
      int lastDx = 0;
      int lastDy = 0;

      for(int i = 0; i < 60; ++i) {
         boolean isEnd = MainCanvas.unitPaths[offset] == -1;
         int pointX = isEnd ? x : MainCanvas.unitPaths[offset + 1];
         int pointY = isEnd ? y : MainCanvas.unitPaths[offset + 2];
         int dx = i > 0 ? pointX - lastX : 0;
         int dy = i > 0 ? pointY - lastY : 0;
         if (isEnd) {
            // extend the last point when the direction does not change
            if (i > 0 && sign(lastDx) == sign(dx) && sign(lastDy) == sign(dy)) {
               // When the new point continues in the same direction as the last segment, the last
               // point is overwritten instead of appended, so a straight run keeps only its ends:
               // inserting (0,0), (1,0) and (2,0), with the entries after them still at -1, leaves
               // (0,0) and (2,0).
               offset -= 3;
            }

            MainCanvas.unitPaths[offset] = (short)scaledCost;
            MainCanvas.unitPaths[offset + 1] = (short)x;
            MainCanvas.unitPaths[offset + 2] = (short)y;
            return;
         }

         lastX = pointX;
         lastY = pointY;
         lastDx = dx;
         lastDy = dy;
         offset += 3;
      }
   }

   /**
    * Walks the unit's path while the next entry's cost is positive and returns the cost of the
    * entry where that stops, which is the last point when the list ends with -1.
    */
   public static int getPathEndCost(int unit) {
      int offset;
      for(offset = (unit - 1) * 3 * 60; MainCanvas.unitPaths[offset + 3] > 0; offset += 3) {
      }

      return MainCanvas.unitPaths[offset];
   }

   public static boolean isAllowedCase(int value) {
      if (MainCanvas.comboStackTop < 0) {
         return false;
      }

      // The test uses the bottom entry comboStack[0], not the top. An empty stack gives false,
      // and values not listed give true.
      int bottom = MainCanvas.comboStack[0];
      // Each listed value admits only its range for the bottom entry: 56 accepts 61 to 64, so a
      // bottom of 63 gives true and 65 false.
      switch(value) {
      case 8:
         return bottom >= 10 && bottom <= 12;
      case 24:
         return bottom >= 30 && bottom <= 31;
      case 56:
         return bottom >= 61 && bottom <= 64;
      case 74:
         return bottom >= 75 && bottom <= 77;
      case 78:
         return bottom >= 80 && bottom <= 82;
      case 83:
         return bottom >= 85 && bottom <= 87;
      case 123:
         return bottom >= 126 && bottom <= 127;
      default:
         return true;
      }
   }

   /**
    * comboStackTop is -1 when empty, so the first push lands in comboStack[0], the entry
    * isAllowedCase tests.
    */
   public static void pushCombo(int value) {
      ++MainCanvas.comboStackTop;
      MainCanvas.comboStack[MainCanvas.comboStackTop] = value;
   }

   /**
    * Restores the order-entry state: lastEventTime takes gameTime, the move and order flags drop,
    * the cursor returns to its saved packed position and the event log empties.
    */
   public static void resetEntities() {
      MainCanvas.lastEventTime = MainCanvas.gameTime;
      MainCanvas.orderActive = false;
      MainCanvas.moveFlag = false;
      MainCanvas.cursorPacked = MainCanvas.savedCursorPacked;
      MainCanvas.eventLogCount = 0;
   }

   /**
    * recipeTable is a flat list of records: a length L, L - 1 keys, and a result. With {3, 57, 58,
    * 9}, matching 57 then 58 sets moveFlag and comboType to 9.
    */
   public static boolean matchPattern(int key, boolean peek) {
      int length;
      // Records are visited in table order and the first one that accepts key wins. A record is
      // tried only if its first matchPosition keys equal matchBuffer; at index matchPosition the
      // key is compared, and a mismatch there moves on to the next record. With peek set nothing
      // is stored, so a key can be tested without advancing the match.
      for(int pos = 0; pos < MainCanvas.recipeTable.length; pos += length) {
         // pos moves past the length, so keys sit at pos to pos + length - 2 and the result at pos
         // + length - 1; the loop step then adds length to reach the next record's length.
         length = MainCanvas.recipeTable[pos++];

         for(int i = 0; i < length; ++i) {
            if (i == MainCanvas.matchPosition) {
               if (MainCanvas.recipeTable[pos + i] == key) {
                  if (!peek) {
                     MainCanvas.matchBuffer[MainCanvas.matchPosition++] = key;
                     // Completing a sequence raises moveFlag with the record's result as
                     // comboType; a partial match on 57 or 58 moves the cursor to order slot 2
                     // when item 58 is available, else to slot 1.
                     if (MainCanvas.matchPosition == length - 1) {
                        MainCanvas.moveFlag = true;
                        MainCanvas.comboType = MainCanvas.recipeTable[pos + i + 1];
                     } else if (key == 57 || key == 58) {
                        if (GameLogic2.isAvailable(58)) {
                           MainCanvas.cursorPacked = GameCore.getOrderSlotPosition(2);
                        } else {
                           MainCanvas.cursorPacked = GameCore.getOrderSlotPosition(1);
                        }
                     }
                  }

                  return true;
               }
               break;
            }

            if (MainCanvas.matchBuffer[i] != MainCanvas.recipeTable[pos + i]) {
               break;
            }
         }
      }

      return false;
   }

   /**
    * Loads the current world and stage: tile map, script, objects and stations. It fills the
    * spawn tables and derived counters, then drops the script.
    */
   public static void loadLevel() {
      // worldConfig holds four ints per world: tile map, first stage script, station list and
      // object list. Each resource number r selects the triple intTable[202 + r * 3 .. + 2]
      // passed to the reader.
      MainCanvas.worldConfig = GameLogic3.readIntArray(0, 18440, 80, null);
      // The tile map comes from world entry 0 and the script from entry 1 plus currentStage, so
      // the stages of a world are consecutive resources.
      MainCanvas.tileMap = GameLogic.readBlock(MainCanvas.intTable[202 + MainCanvas.worldConfig[MainCanvas.currentWorld << 2] * 3], MainCanvas.intTable[202 + (MainCanvas.worldConfig[MainCanvas.currentWorld << 2] * 3 + 1)],
            MainCanvas.intTable[202 + (MainCanvas.worldConfig[MainCanvas.currentWorld << 2] * 3 + 2)], null);
      MainCanvas.levelScript = GameLogic3.readIntArray(MainCanvas.intTable[202 + (MainCanvas.worldConfig[(MainCanvas.currentWorld << 2) + 1] + MainCanvas.currentStage) * 3],
            MainCanvas.intTable[202 + ((MainCanvas.worldConfig[(MainCanvas.currentWorld << 2) + 1] + MainCanvas.currentStage) * 3 + 1)],
            MainCanvas.intTable[202 + ((MainCanvas.worldConfig[(MainCanvas.currentWorld << 2) + 1] + MainCanvas.currentStage) * 3 + 2)], null);
      int buildingResource = MainCanvas.worldConfig[(MainCanvas.currentWorld << 2) + 2];
      MainCanvas.levelObjects = GameLogic3.readIntArray(MainCanvas.intTable[202 + MainCanvas.worldConfig[(MainCanvas.currentWorld << 2) + 3] * 3], MainCanvas.intTable[202 + (MainCanvas.worldConfig[(MainCanvas.currentWorld << 2) + 3] * 3 + 1)],
            MainCanvas.intTable[202 + (MainCanvas.worldConfig[(MainCanvas.currentWorld << 2) + 3] * 3 + 2)], null);
      // scriptedItems is filled with -1 so unlisted slots read as empty; drawObjects stops its
      // scan at the first -1.
      int[] highlights = MainCanvas.scriptedItems;
      int highlightCount = highlights.length;

      for(int i = 0; i < highlightCount; ++i) {
         highlights[i] = -1;
      }

      MainCanvas.scriptedItemIndex = 0;
      // bonusConfig is read only when pet slots exist, and its third value becomes bonusTarget.
      if (GameLogic3.hasPetSlots()) {
         MainCanvas.bonusConfig = GameLogic3.readIntArray(2, 0, 36, null);
         MainCanvas.bonusTarget = MainCanvas.bonusConfig[2];
      }

      // walk the tagged level script
      int pos = 0;

      // Each tag handler leaves pos on its last value and the shared step below moves past it;
      // tags not handled here skip one int. Scanning stops at tag 8192, whose object list ends
      // with 12288, and anything after it is not read.
      while(pos < MainCanvas.levelScript.length) {
         int tag = MainCanvas.levelScript[pos];
         if (tag == 4096) {
            ++pos;
            MainCanvas.startCursorX = MainCanvas.levelScript[pos];
            ++pos;
            MainCanvas.startCursorY = MainCanvas.levelScript[pos];
         }

         if (tag == 53248) {
            ++pos;
            MainCanvas.spawnX = MainCanvas.levelScript[pos++];
            MainCanvas.spawnY = MainCanvas.levelScript[pos++];
            MainCanvas.customerSpawnX = MainCanvas.levelScript[pos++];
            MainCanvas.customerSpawnY = MainCanvas.levelScript[pos++];
            MainCanvas.exitX = MainCanvas.levelScript[pos++];
            MainCanvas.exitY = MainCanvas.levelScript[pos];
         }

         if (tag == 62208) {
            // This record is the tag and four values, of which the first two are read; pos += 4
            // plus the shared step lands on the next tag.
            MainCanvas.goalScore = MainCanvas.levelScript[pos + 1]; MainCanvas.expertScore = MainCanvas.levelScript[pos + 2]; pos += 4;
         }

         if (tag == 16384) {
            ++pos;
            MainCanvas.portalX = MainCanvas.levelScript[pos];
            ++pos;
            MainCanvas.portalY = MainCanvas.levelScript[pos];
            // The portal is a fixed 17 by 22 pixel area at the given cell, tested by findPortal.
            MainCanvas.portalWidth = 17;
            MainCanvas.portalHeight = 22;
         }

         if (tag == 24576) {
            ++pos;
            MainCanvas.companionX = MainCanvas.levelScript[pos];
            ++pos;
            MainCanvas.companionY = MainCanvas.levelScript[pos];
            // A negative companion coordinate means the level has no partner, and drawUnitsOnRow
            // then skips it.
            if (MainCanvas.companionX >= 0 && MainCanvas.companionY >= 0) {
               MainCanvas.hasPartner = true;
            } else {
               MainCanvas.hasPartner = false;
            }
         }

         if (tag == 49152) {
            // This tag adds its value to the station resource index taken from worldConfig.
            buildingResource += MainCanvas.levelScript[++pos];
         }

         if (tag == 28672) {
            ++pos;
            MainCanvas.bonusX = MainCanvas.levelScript[pos];
            ++pos;
            MainCanvas.bonusY = MainCanvas.levelScript[pos];
         }

         if (tag == 28928) {
            // Tags 28928, 32768 and 61440 carry 2, 4 and 1 values that are skipped, and 61696
            // carries a count followed by that many values.
            pos += 2;
         }

         if (tag == 61952) {
            ++pos;
            MainCanvas.levelParam = MainCanvas.levelScript[pos];
         }

         if (tag == 32768) {
            pos += 4;
         }

         if (tag == 36864) {
            ++pos;
            // This tag also resets the order queue: seven entries to -1, none ready and lockedFlag
            // off, with orderQueueCapacity taken from the script.
            MainCanvas.orderQueueCapacity = MainCanvas.levelScript[pos];

            for(int i = 0; i < 7; ++i) {
               MainCanvas.orderQueue[i] = -1;
            }

            MainCanvas.orderQueueReady = 0;
            MainCanvas.lockedFlag = false;
         }

         if (tag == 61440) {
            ++pos;
         }

         if (tag == 61696) {
            ++pos;
            int skipCount = MainCanvas.levelScript[pos++];

            for(int i = 0; i < skipCount; ++i) {
               ++pos;
            }

            --pos;
         }

         if (tag == 20480) {
            ++pos;

            for(int i = 0; i < 3; ++i) {
               // Three hotspots of fixed 15 by 19 size are read as cell pairs, and tableSlots
               // below derives a point from each.
               MainCanvas.hotspotRects[i << 2] = MainCanvas.levelScript[pos++];
               MainCanvas.hotspotRects[(i << 2) + 1] = MainCanvas.levelScript[pos++];
               MainCanvas.hotspotRects[(i << 2) + 2] = 15;
               MainCanvas.hotspotRects[(i << 2) + 3] = 19;
            }

            --pos;
         }

         if (tag == 40960) {
            ++pos;
            // The unit type list is what spawnUnit draws from for type-2 units without a group
            // leader.
            MainCanvas.unitTypeCount = MainCanvas.levelScript[pos++];

            for(int i = 0; i < MainCanvas.unitTypeCount; ++i) {
               MainCanvas.unitTypes[i] = MainCanvas.levelScript[pos++];
            }

            --pos;
         }

         if (tag == 45056) {
            ++pos;

            for(int i = 0; i < 5; ++i) {
               // Counts for five kinds are stored and added to totalUnits, which this method never
               // resets, so it must be zero beforehand to count this level alone.
               MainCanvas.totalUnits += MainCanvas.levelScript[pos];
               MainCanvas.unitCountsByType[i] = MainCanvas.levelScript[pos++];
            }

            --pos;
         }

         if (tag == 62464) {
            ++pos;
            int listCount = MainCanvas.levelScript[pos++];

            for(int i = 0; i < listCount; ++i) {
               MainCanvas.scriptedItems[i] = MainCanvas.levelScript[pos++];
            }

            --pos;
         }

         if (tag != 8192) {
            ++pos;
            continue;
         }

         ++pos;

         for(int objectId = MainCanvas.levelScript[pos]; objectId != 12288; objectId = MainCanvas.levelScript[pos]) {
            // Each listed object is marked in field 14 of its 17-short record; an object not yet
            // marked adds to markedObjectCount, and to targetObjectCount too when its field 9 is 0
            // or 1. Both counters are only added to here.
            if (MainCanvas.itemTable[objectId * 17 + 14] == 0) {
               ++MainCanvas.markedObjectCount;
            }

            if (MainCanvas.itemTable[objectId * 17 + 14] == 0 && (MainCanvas.itemTable[objectId * 17 + 9] == 0 || MainCanvas.itemTable[objectId * 17 + 9] == 1)) {
               ++MainCanvas.targetObjectCount;
            }

            MainCanvas.itemTable[objectId * 17 + 14] = 1;
            ++pos;
         }
         break;
      }

      for(int i = 0; i < 3; ++i) {
         if (MainCanvas.hotspotRects[i << 2] >= 0 && MainCanvas.hotspotRects[(i << 2) + 1] >= 0) {
            // A hotspot with both coordinates non-negative yields table slot (x + 2, y + 4);
            // otherwise the slot is (-1, -1).
            MainCanvas.tableSlots[i << 1] = MainCanvas.hotspotRects[i << 2] + 2;
            MainCanvas.tableSlots[(i << 1) + 1] = MainCanvas.hotspotRects[(i << 2) + 1] + 4;
         } else {
            MainCanvas.tableSlots[i << 1] = -1;
            MainCanvas.tableSlots[(i << 1) + 1] = -1;
         }
      }

      MainCanvas.maxStationType = 0;
      // The station resource includes the offset added by tag 49152, so it can only be read after
      // the script scan.
      MainCanvas.stationList = GameLogic3.readIntArray(MainCanvas.intTable[202 + buildingResource * 3], MainCanvas.intTable[202 + (buildingResource * 3 + 1)], MainCanvas.intTable[202 + (buildingResource * 3 + 2)], null);
      // Five ints per station (state, kind, col, row, extra) in 30 slots, so at most six
      // stations. stationList holds three ints per station.
      MainCanvas.stationRecords = new int[30];

      // Each station record starts with state 0 and extra 0 around its three list values, and
      // maxStationType tracks the largest kind.
      for(int i = 0; i < MainCanvas.stationList.length; i += 3) {
         MainCanvas.stationRecords[i / 3 * 5] = 0;
         MainCanvas.stationRecords[i / 3 * 5 + 1] = MainCanvas.stationList[i];
         MainCanvas.stationRecords[i / 3 * 5 + 2] = MainCanvas.stationList[i + 1];
         MainCanvas.stationRecords[i / 3 * 5 + 3] = MainCanvas.stationList[i + 2];
         MainCanvas.stationRecords[i / 3 * 5 + 4] = 0;
         if (MainCanvas.stationList[i] > MainCanvas.maxStationType) {
            MainCanvas.maxStationType = MainCanvas.stationList[i];
         }
      }

      MainCanvas.stationCandidates = new byte[6];

      // mark the cells covered by stations
      for(int i = 0; i < MainCanvas.stationList.length; i += 3) {
         // Each station writes tile 2, which findPath treats as blocked, over rows row + 1 to row
         // + 4 (row + 5 for kind 4) and columns col to col + 4 for kinds below 2, col + 8
         // otherwise. Kind 0 at column 10, row 5 covers rows 6 to 9 and columns 10 to 14.
         int kind = MainCanvas.stationList[i];
         int col = MainCanvas.stationList[i + 1];
         int row = MainCanvas.stationList[i + 2];
         int rows = 5;
         if (kind == 4) {
            rows = 6;
         }

         for(int r = 1; r < rows; ++r) {
            for(int c = 0; c < (kind < 2 ? 5 : 9); ++c) {
               MainCanvas.tileMap[(row + r) * 60 + (col + c)] = 2;
            }
         }
      }

      // mark the cells covered by solid level objects
      for(int i = 0; i < MainCanvas.levelObjects.length; i += 7) {
         if (MainCanvas.levelObjects[i + 5] == 1) {
            for(int r = MainCanvas.levelObjects[i + 4]; r < GameLogic2.getImageHeight(MainCanvas.levelObjects[i + 1]) / 3; ++r) {
               for(int c = MainCanvas.levelObjects[i + 2]; c < MainCanvas.levelObjects[i + 2] + (GameLogic.getSpriteWidth(MainCanvas.levelObjects[i + 1]) + 1) / 3; ++c) {
                  int row = MainCanvas.levelObjects[i + 3] + r;
                  int col = c;
                  if (c >= 0 && col < 60 && row >= 0 && row < 36) {
                     MainCanvas.tileMap[row * 60 + col] = 3;
                  }
               }
            }
         }
      }

      // The level lasts one spawn interval per unit plus one, plus 2000: with an interval of 3000
      // and 10 units, 3000 * 11 + 2000 = 35000.
      MainCanvas.levelDuration = MainCanvas.timeLeft = GameCore.getSpawnInterval() * (MainCanvas.totalUnits + 1) + 2000;
      MainCanvas.spawnOrder = new int[MainCanvas.totalUnits];
      int next = 0;

      // spawnOrder has one entry per unit: kinds 0 and 1 both give 1, other kinds their own
      // number, so counts {2, 1, 0, 3, 0} give 1, 1, 1, 3, 3, 3 before shuffling.
      for(int kind = 0; kind < 5; ++kind) {
         for(int n = 0; n < MainCanvas.unitCountsByType[kind]; ++n) {
            if (kind == 0) {
               MainCanvas.spawnOrder[next] = kind + 1;
            } else {
               MainCanvas.spawnOrder[next] = kind;
            }

            ++next;
         }
      }

      StringBuffer before = new StringBuffer();

      for(int i = 0; i < MainCanvas.spawnOrder.length; ++i) {
         if (i != 0) {
            before.append(" ");
         }

         before.append(MainCanvas.spawnOrder[i]);
      }

      boolean retry = true;
      int attempts = 0;

      // In world 0 stage 8 the shuffle repeats while the first entry is 2, for at most 52
      // shuffles; after that the order is kept whatever it starts with.
      while(retry) {
         retry = false;
         GameLogic3.shuffle(MainCanvas.spawnOrder);
         if (MainCanvas.currentWorld == 0 && MainCanvas.currentStage == 8 && MainCanvas.spawnOrder[0] == 2) {
            retry = true;
         }

         if (attempts++ > 50) {
            retry = false;
         }
      }

      StringBuffer after = new StringBuffer();

      for(int i = 0; i < MainCanvas.spawnOrder.length; ++i) {
         if (i != 0) {
            after.append(" ");
         }

         after.append(MainCanvas.spawnOrder[i]);
      }

      // The script is dropped once parsed; the values it set live on in the fields above.
      MainCanvas.levelScript = null;
   }

   /**
    * Tests a cell position against the portal area in pixels (cells times 3) and returns the
    * portal cell packed as x in the upper 16 bits and y + 10 in the lower, or -1 when outside.
    */
   public static int findPortal(int x, int y) {
      if (GameLogic3.isInArea(x * 3, y * 3, MainCanvas.portalX * 3, MainCanvas.portalY * 3, MainCanvas.portalWidth, MainCanvas.portalHeight)) {
         return MainCanvas.portalX << 16 & ~0xffff | MainCanvas.portalY + 10 & 0xffff;
      }

      return -1;
   }

   /**
    * Draws every unit standing on one cell row, so a caller walking the rows in order can layer
    * units by depth. Customers come from the 25 customerUnits entries and are drawn unless field
    * 18 is set and their status is 3, 4, 5 or 15; the partner follows only when the level has one,
    * then the player, then the pet only with pet slots.
    */
   public static void drawUnitsOnRow(int row) {
      for(int i = 0; i < 25; ++i) {
         int unit = MainCanvas.customerUnits[i];
         if (unit >= 1 && (MainCanvas.unitData[(unit - 1) * 25 + 18] == -1 || MainCanvas.unitData[(unit - 1) * 25 + 1] != 3
               && MainCanvas.unitData[(unit - 1) * 25 + 1] != 4 && MainCanvas.unitData[(unit - 1) * 25 + 1] != 15 && MainCanvas.unitData[(unit - 1) * 25 + 1] != 5)) {
            int unitX = MainCanvas.unitData[(unit - 1) * 25 + 6] >> 10;
            int unitY = MainCanvas.unitData[(unit - 1) * 25 + 7] >> 10;
            if (unitY == row) {
               GameScreen.drawUnit(unit, unitX, unitY, -1);
            }
         }
      }

      if (MainCanvas.hasPartner) {
         int partnerX = MainCanvas.unitData[(MainCanvas.partnerUnit - 1) * 25 + 6] >> 10;
         int partnerY = MainCanvas.unitData[(MainCanvas.partnerUnit - 1) * 25 + 7] >> 10;
         if (partnerY == row) {
            GameScreen.drawUnit(MainCanvas.partnerUnit, partnerX, partnerY, -1);
         }
      }

      int playerX = MainCanvas.unitData[(MainCanvas.playerUnit - 1) * 25 + 6] >> 10;
      int playerY = MainCanvas.unitData[(MainCanvas.playerUnit - 1) * 25 + 7] >> 10;
      if (playerY == row) {
         GameScreen.drawUnit(MainCanvas.playerUnit, playerX, playerY, -1);
      }

      if (GameLogic3.hasPetSlots() && MainCanvas.petUnit != -1) {
         int petX = MainCanvas.unitData[(MainCanvas.petUnit - 1) * 25 + 6] >> 10;
         int petY = MainCanvas.unitData[(MainCanvas.petUnit - 1) * 25 + 7] >> 10;
         if (petY == row) {
            GameScreen.drawUnit(MainCanvas.petUnit, petX, petY, -1);
         }
      }
   }

   /**
    * Draws a panel centred horizontally on x with its bottom edge 5 pixels above y: top = y -
    * height - 5.
    */
   public static void drawCentered(int x, int y, int width, int height, int style, int color, boolean filled, boolean framed) {
      GameLogic.drawPanel(x - (width >> 1), y - height - 5, width, height, style, color, filled, framed, false, false);
   }

   public static boolean hasPending() {
      // Looks only past the first orderQueueReady entries for a non-negative item.
      for(int i = MainCanvas.orderQueueReady; i < MainCanvas.orderQueueCapacity; ++i) {
         if (MainCanvas.orderQueue[i] >= 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Moves a whole stock into its counter: kind 25 uses primaryStock, any other kind
    * secondaryStock. The transfer happens only if the counter is below its limit and the stock is
    * positive, and then empties the stock one increment at a time without re-checking the limit.
    */
   public static void transferStock(int kind) {
      int stock = kind == 25 ? MainCanvas.primaryStock : MainCanvas.secondaryStock;
      if (GameLogic.getStatValue(kind) < GameLogic3.getItemLimit(kind) && stock > 0) {
         if (kind == 25) {
            while(MainCanvas.primaryStock > 0) {
               --MainCanvas.primaryStock;
               GameScreen.incrementCounter(kind);
            }
         } else {
            while(MainCanvas.secondaryStock > 0) {
               --MainCanvas.secondaryStock;
               GameScreen.incrementCounter(kind);
            }
         }
      }
   }

   /**
    * Field 15 of the 17-short item record.
    */
   public static int getRecordParam(int index) {
      return MainCanvas.itemTable[index * 17 + 15];
   }

   /**
    * Draws every available item whose row (field 5 plus the depth offset in field 16) equals row,
    * at cell coordinates times 3, shifted 52 pixels down and left by scrollX. The frame comes from
    * field 1 for category 5 and field 3 otherwise, with per-type overrides, a level badge and
    * stock or gauge overlays drawn after it.
    */
   public static void drawObjects(int row) {
      for(int id = 0; id < MainCanvas.itemCount; ++id) {
         short depthOffset = MainCanvas.itemTable[id * 17 + 16];
         if (MainCanvas.itemTable[id * 17 + 5] + depthOffset == row && GameLogic2.isAvailable(id)) {
            int px = MainCanvas.itemTable[id * 17 + 4] * 3;
            int py = MainCanvas.itemTable[id * 17 + 5] * 3;
            short objectType = MainCanvas.itemTable[id * 17];
            if (px >= 0 || py >= 0) {
               py += 52;
               int drawX = px - MainCanvas.scrollX;
               int drawY = py;
               short category = MainCanvas.itemTable[id * 17 + 9];
               int frame;
               if (MainCanvas.itemTable[id * 17 + 9] == 5) {
                  frame = MainCanvas.itemTable[id * 17 + 1];
               } else {
                  frame = MainCanvas.itemTable[id * 17 + 3];
               }

               boolean highlighted = false;
               // While highlightTimer runs, scripted items blink: they are hidden when
               // frameCounter % 400 is 240 or more, so they show for 240 of every 400 units.
               if (MainCanvas.highlightTimer > 0) {
                  for(int i = 0; i < 6 && MainCanvas.scriptedItems[i] >= 0; ++i) {
                     if (MainCanvas.scriptedItems[i] == id) {
                        highlighted = true;
                     }
                  }
               }

               if (objectType == 28) {
                  drawY += 3;
                  if (MainCanvas.specialActive) {
                     frame = -1;
                     // Type 28 drops its frame and draws overlay 181 + specialTime / 2000 with its
                     // bottom anchored 33 pixels below drawY for overlay 183 (94 * 181 >> 9) and
                     // 31 for the others (89 * 181 >> 9).
                     int overlay = 181 + MainCanvas.specialTime / 2000;
                     int overlayY;
                     if (overlay == 183) {
                        overlayY = 94;
                     } else {
                        overlayY = 89;
                     }

                     GameScreen.drawOrientedSprite(overlay, drawX + 32, drawY + (overlayY * 181 >> 9), Graphics.BOTTOM | Graphics.HCENTER, 0);
                  }
               }

               if (objectType == 32 || objectType == 33) {
                  // Types 32 and 33 step through frames by stage: stage 1 shows the base frame,
                  // stage 3 the frame two past it, and stage 0 hides the object.
                  short stage = MainCanvas.itemTable[id * 17 + 10];
                  frame += stage - 1;
                  if (stage == 0) {
                     frame = -1;
                  }
               }

               if (objectType == 34) {
                  // Type 34 shows frame 207 while specialTimer is above 9000, 209 with a hint
                  // above 2000, is hidden while above 0, and keeps its normal frame at 0 or below.
                  if (MainCanvas.specialTimer > 9000) {
                     frame = 207;
                  } else if (MainCanvas.specialTimer > 2000) {
                     frame = 209;
                     GameLogic.showHint(32, GameLogic.findPositionOfType(34) >> 16, (short)GameLogic2.findEntryPacked(34));
                  } else if (MainCanvas.specialTimer > 0) {
                     frame = -1;
                  }
               }

               short level = MainCanvas.itemTable[id * 17 + 10];
               if (category == 5 && MainCanvas.currentWorld == 2 && level == 0) {
                  frame = -1;
               }

               if (frame >= 0 && (!highlighted || MainCanvas.frameCounter % 400 < 240)) {
                  GameScreen.drawOrientedSprite(frame, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                  if (objectType == 24) {
                     GameScreen.drawOrientedSprite(194, drawX + 14, drawY + 3, Graphics.TOP | Graphics.LEFT, 0);
                  }
               }

               // Items outside category 5 and type 123 get a badge: sprite 45 and digit sprite
               // level + 46 through layoutSprite, shifted by half the advance of 45 for types 72
               // and 73.
               if (level >= 0 && category != 5 && objectType != 123) {
                  int shift = 0;
                  if (objectType == 72 || objectType == 73) {
                     shift = GameCore.getAdvance(45) >> 1;
                  }

                  int labelY = drawY;
                  int labelX = drawX + shift;
                  int digit = level + 46;
                  layoutSprite(45, labelX, labelY, Graphics.TOP | Graphics.LEFT, 0);
                  layoutSprite(digit, labelX, labelY, Graphics.TOP | Graphics.LEFT, 0);
               }

               int gauge = -1;
               if (objectType == 13) {
                  GameScreen.drawOrientedSprite(frame, drawX + 15, drawY, Graphics.TOP | Graphics.LEFT, 0);
                  drawX += 7;
                  drawY += 4;

                  // Type 13 draws its frame a second time 15 pixels right, then one gauge per
                  // pairValues entry, 15 pixels apart: 444 above 10000, 445 above 2000, none
                  // otherwise.
                  for(int i = 0; i < 2; ++i) {
                     if (MainCanvas.pairValues[i] > 10000) {
                        gauge = 444;
                     } else if (MainCanvas.pairValues[i] > 2000) {
                        gauge = 445;
                     }

                     if (gauge >= 0) {
                        GameScreen.drawOrientedSprite(gauge, drawX, drawY, Graphics.VCENTER | Graphics.HCENTER, 0);
                     }

                     drawX += 15;
                     gauge = -1;
                  }
               }

               if (objectType == 27) {
                  drawX -= 4;

                  // Stock items are drawn in a zigzag: each step moves 11 pixels right and
                  // alternately 3 up and 3 down, so the first sits 7 right and 3 up from the
                  // object's origin.
                  for(int i = 0; i < MainCanvas.primaryStock; ++i) {
                     drawX += 11;
                     drawY += 3 * (i % 2 == 0 ? -1 : 1);
                     GameScreen.drawOrientedSprite(190, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                  }
               }

               if (objectType == 29) {
                  drawX -= 8;

                  // The second stock uses sprite 193 with a 9-pixel step, starting 1 pixel right
                  // of the object's origin.
                  for(int i = 0; i < MainCanvas.secondaryStock; ++i) {
                     drawX += 9;
                     drawY += 3 * (i % 2 == 0 ? -1 : 1);
                     GameScreen.drawOrientedSprite(193, drawX, drawY, Graphics.TOP | Graphics.LEFT, 0);
                  }
               }
            }
         }
      }
   }

   /**
    * Chooses a new pet slot different from the current one and returns its position. While fewer
    * than three slots hold items and petTimer has run out, the choice must also be an empty slot;
    * otherwise any other slot will do. Both loops start at the current slot, so at least one
    * random draw is made.
    */
   public static int pickPetSlot() {
      int occupied = 0;

      for(int i = 0; i < 3; ++i) {
         if (MainCanvas.petSlotItems[i] >= 0) {
            ++occupied;
         }
      }

      if (occupied != 3 && MainCanvas.petTimer <= 0) {
         int slot;
         for(slot = MainCanvas.petSlot; slot == MainCanvas.petSlot || MainCanvas.petSlotItems[slot] >= 0; slot = GameLogic3.nextRandom() % 3) {
         }

         MainCanvas.petSlot = slot;
         return GameLogic3.getPetSlotPosition(slot);
      }

      int slot;
      for(slot = MainCanvas.petSlot; slot == MainCanvas.petSlot; slot = GameLogic3.nextRandom() % 3) {
      }

      MainCanvas.petSlot = slot;
      return GameLogic3.getPetSlotPosition(slot);
   }

   /**
    * Starts a page change only when none is in progress and the clamped target differs: the
    * scroller jumps to -target * pageWidth and pageTimer is reset so runStep rebuilds the page.
    */
   private static void adjustSelection(int delta) {
      int target = GameLogic2.clampPage(MainCanvas.targetPage + delta, 0, 8);
      if (target != MainCanvas.targetPage && MainCanvas.targetPage == MainCanvas.currentPage) {
         MainCanvas.pageTimer = 0;
         MainCanvas.targetPage = target;
         int offset = target * MainCanvas.pageWidth;
         GameLogic.setObjectPosition(MainCanvas.pageScroller, -offset, 0);
      }
   }

   /**
    * Entries in the circular message queue between head and tail: tail 2, head 6 and capacity 8
    * give 2 - 6 + 8 = 4.
    */
   public static int messageCount() {
      int count = MainCanvas.queueTail - MainCanvas.queueHead;
      if (count < 0) {
         count += MainCanvas.queueCapacity;
      }

      return count;
   }

   public static void clearMessageQueue() {
      // guardedReset must run before head and tail are zeroed, since it acts only while they
      // differ; afterwards the queue is empty and input mode 0 is set.
      guardedReset();
      MainCanvas.queueHead = 0;
      MainCanvas.queueTail = 0;
      MainCanvas.activeQueueItem = -1;
      MainCanvas.pendingQueueItem = -1;
      MainCanvas.queuedAction = -1;
      GameScreen.setInputMode(0, true);
   }

   public static void guardedReset() {
      // An empty queue needs no message-mode change.
      if (MainCanvas.queueHead == MainCanvas.queueTail) {
         return;
      }

      GameUtils.setMessageMode(4);
   }

   /**
    * Only the count is reset; loops bounded by keyBindingCount, such as the removal in
    * setActorFlags, then see no entries.
    */
   public static void clearKeyBindings() {
      // The widget nodes are about to be dropped and rebuilt, so the key bindings attached to them go
      // too.
      MainCanvas.keyBindingCount = 0;
   }
}

/*
 * Drives the player unit as two stacked sprites: a lower-body sprite whose state is moveState and
 * an upper-body sprite whose state is diff. updateTransitions reads GameCanvas key bits, looks up
 * the next lower-body state in moveTable and the next upper-body state in stateTable, and passes
 * them to setActionState and applyState. Those two methods swap sprite parts, start animation
 * rows, set phase and block keys. Numbered events arrive through onEvent and chain further states,
 * and firing goes through tryAction into the two WeaponKind objects. render places both sprites
 * from offset tables indexed by diff and moveState, and handleSpriteEvent reacts to other sprites
 * by type with drops, ammo, weapon changes and stage flags.
 */
package dnd;

import app.resources.Behavior;
import app.resources.GameCanvas;
import app.resources.Sprite;
import javax.microedition.lcdui.Graphics;

/**
 * phase is 0 after a full lower-body reset, 1 after action state 5 queues the FALL script, 2 after
 * action state 8, and 3 after die; render, overlaps, pickFrameIndex, positionSprite, tryAction and
 * several states branch on it.
 */
public class Hero extends Unit {

    /**
     * reset runs only after the superclass constructor has stored scene and the sprite parts,
     * because it reads both. sparkColor is set after reset and reset never touches it, so later
     * resets keep the color.
     */
    public Hero(Sprite[] sprites, int startX, int startY, GameWorld world, int type) {
        super(sprites, startX, startY, world, type);
        reset();

        sparkColor = 0xFF0000;
    }
    
    /**
     * Returns the hero to the idle state with a fresh primary weapon of kind 1 (setCharacter's
     * default branch), full health and its two scene scripts. It can run again later, not only
     * from the constructor.
     */
    public void reset() {
        direction = 1;
        busy = false;
        // Upper body first: applyState 42 puts parts[0] on the main sprite and sets diff to 0,
        // which setActionState never changes.
        applyState((short)42);
        setActionState((short)42);

        // Runs before secondaryWeapon is built. It reads scene and may prefetch a sound.
        setCharacter(1);
        // Each call builds a new secondary weapon, so any shotsLeft added by pickups to the old
        // one is lost.
        secondaryWeapon = new WeaponKind((short)4, (short)4, (GameWorld) scene, 716, this);
        // This width holds only until the first render, which recomputes width and height from the
        // two sprites.
        width = 16;
        speed = 4;
        maxHealth = 73;
        health = 73;
        clearScripts();
        scene.addScript(new Behavior(this, Behavior.PROCESS, 0));
        scene.addScript(new Behavior(this, Behavior.TRACK_POS, 0));
    }

    /**
     * Each weapon keeps its own level reference, so both have to be repointed along with scene.
     */
    public void setStage(GameWorld tilemap) {
        scene = tilemap;
        weapon.level = tilemap;
        secondaryWeapon.level = tilemap;
    }

    /**
     * A frame is skipped only when skipDraw is set now and was not set on the previous call.
     * skipDraw is cleared at the end of every call, so whoever sets it must set it again for each
     * frame.
     */
    public final void render(Graphics graphics, int viewX, int viewY) {
        if(!skipDraw || wasFlagged) {
            // diff and moveState each pick a three-entry row: left x, right x, y. For example diff
            // 2 reads offsetTableC[6..8], which is -10, 8, -10.
            int mainIndex = diff * 3;
            int subIndex = moveState * 3;

            subSprite.y = y;
            // The main sprite stands on top of the sub sprite, shifted by both y entries. With y
            // 100, main height 20, moveState 0 (y entry 12) and diff 0 (y entry 0), mainSprite.y
            // becomes 100 - 20 + 12 + 0 = 92.
            mainSprite.y = y - mainSprite.height + offsetTableD[subIndex + 2] + offsetTableC[mainIndex + 2];
            
            // Sprite y is a bottom edge, so height is the span from the main sprite's top down to
            // y. With the numbers above it is 100 - 92 + 20 = 28.
            height = y - mainSprite.y + mainSprite.height;
            width = Math.max(subSprite.width, mainSprite.width);
            // Facing left takes the first entry of each row; any other direction takes the second.
            if(direction == -1) {
                subSprite.x = x + offsetTableD[subIndex];
                mainSprite.x = x + offsetTableC[mainIndex];
            }
            else {
                subSprite.x = x + offsetTableD[subIndex + 1];
                mainSprite.x = x + offsetTableC[mainIndex + 1];
            }

            subSprite.direction = direction;
            subSprite.render(graphics, viewX, viewY);
            
            // Phase 3 is set by die. In that phase only the sub sprite is drawn.
            if(mainSprite.visible && phase != 3) {
                mainSprite.direction = direction;
                mainSprite.render(graphics, viewX, viewY);
            }

            if(hit)
                paintSparks(graphics, viewX, viewY);
        }

        wasFlagged = skipDraw;
        skipDraw = false;
    }

    /**
     * Returns a frame slot that both positionSprite and tryAction double into an x, y pair index.
     * The default is 6 facing left and 2 otherwise. In phase 1 with diff 15 to 17 it becomes 9 for
     * direction 1 or 4 otherwise; in any other phase with diff 11 to 13 it becomes 8 or 0. Other
     * diff values keep the default.
     */
    private int pickFrameIndex() {
        int index = (direction == -1) ? 6 : 2;
        switch (phase) {
            case 1:
                switch (diff) {
                    case 15:
                    case 16:
                    case 17:
                        if (direction == 1) {
                            index = 9;
                        } else {
                            index = 4;
                        }
                        break;
                }
                break;
            default:
                switch (diff) {
                    case 11:
                    case 12:
                    case 13:
                        if (direction == 1) {
                            index = 8;
                        } else {
                            index = 0;
                        }
                        break;
                }
                break;
        }
        return index;
    }
    
    /**
     * Close-range hit used in place of firing. It deals 20 damage to the touching unit and plays
     * row 27 on parts[10]. Callers set diff themselves before calling.
     */
    private void attachTo(Unit target) {
        target.takeDamage(20);
        mainSprite = parts[10];
        startFrames(mainSprite, animTable[27], 27);
    }

    /**
     * Places an effect sprite at the muzzle. The frame slot chooses the sprite frame and a local
     * nudge, then the slot is doubled to read an x, y pair from the row of the current weapon
     * kind. Example: facing right in phase 0 with kind 1, slot 2 gives frame 1 and a nudge of (10,
     * 2), and offsetTableA[1][4..5] adds (32, -23), so the sprite lands at x + 42, y - 21.
     */
    public void positionSprite(Sprite sprite) {
        int sx, sy;
        int index = pickFrameIndex();

        sx = sy = 0;

        switch (index) {
            case 0:
            case 8:
                sprite.frame = 0;
                sx = -3;
                sy = -9;
                break;
            case 2:
                sx = 10;
                sy = 2;
                sprite.frame = 1;
                break;
            case 4:
            case 9:
                sprite.frame = 2;
                sx = -1;
                sy = 19;
                break;
            case 6:
                // Facing left, the sprite is shifted left by its own width less one, so it extends
                // away from the hero instead of over it.
                sx = -sprite.width + 1;
                sy = 2;
                sprite.frame = 3;
                break;
        }

        // Each slot owns two shorts, so slot 9 reads entries 18 and 19; every row has 20 entries,
        // which is just enough for the highest slot pickFrameIndex returns.
        index <<= 1;
        short[][] offsetTable = (phase == 2) ? offsetTableB : offsetTableA;
        sprite.x = x + sx + offsetTable[weapon.kind][index];
        sprite.y = y + sy + offsetTable[weapon.kind][index + 1];
    }

    /**
     * The primary path fires from the same muzzle point positionSprite uses, without the nudge,
     * and passes the frame slot to fire. An effect sprite is created, placed, scripted and added
     * only when fire returns true. The boolean result decides which animation row the calling
     * applyState case starts.
     */
    private boolean tryAction(boolean primary) {
        if (primary) {
            int index = pickFrameIndex();
            short[][] offsetTable = offsetTableA;
            if (phase == 2) {
                offsetTable = offsetTableB;
            }
            boolean flag1 = weapon.fire(x + offsetTable[weapon.kind][index << 1],
                    y + offsetTable[weapon.kind][(index << 1) + 1], index, 1);
            if (flag1) {
                Sprite sprite = createEffect(weapon.kind, index, offsetTable);
                // createEffect returns null for weapon kind 5, so shots of that kind spawn no
                // effect sprite.
                if (sprite != null) {
                    positionSprite(sprite);
                    scene.addScript(new Behavior(sprite, Behavior.FINISH_NOTIFY, 3));
                    scene.addScript(new Behavior(sprite, Behavior.CALL_SIGNAL, 0));
                    scene.addSprite(sprite);
                }
            }

            return flag1;
        }
        return secondaryWeapon.fire(x, y - height, aimDirection, 1);
    }
    
    /**
     * Kind 2 creates sprite type 199, kind 5 creates nothing, and every other kind creates 738,
     * all at the muzzle point. Case 2 falls into case 5's break after creating its sprite, so that
     * sprite is the one returned.
     */
    private Sprite createEffect(int kind, int index, short[][] offsets) {
        Sprite sprite = null;
        switch (kind) {
            case 2:
                sprite = ((GameWorld) scene)
                .createSprite(199, x + offsets[weapon.kind][index << 1],
                    y + offsets[weapon.kind][(index << 1) + 1], 1);
            case 5:
                break;
            default:
                sprite = ((GameWorld) scene)
                .createSprite(738, x + offsets[weapon.kind][index << 1],
                        y + offsets[weapon.kind][(index << 1) + 1], 1);
        }
        
        return sprite;
    }

    // Topmost live unit in layer 3 that overlaps the hero, ignoring projectiles and guards.
    private Unit findTouchedSprite() {
        // Scans from the last element toward index 0, so the most recently added matching unit is
        // returned. Every object that is neither a Projectile nor a Guard is cast to Unit, so the
        // layer must hold only units apart from those two types.
        for(int index = scene.layers[3].size() - 1; index >= 0; index--) {
            Object object = scene.layers[3].elementAt(index);
            if(!(object instanceof Projectile) && !(object instanceof Guard)) {
                Unit sprite1 = (Unit) object;
                if(overlaps(sprite1) && sprite1.phase != 3)
                    return sprite1;
            }
        }

        return null;
    }

    /**
     * Maps numbered events to state changes. Many events reset the upper body with 42; others
     * chain to a follow-up state, such as event 10 to the strike-or-shoot state 18 and event 19 to
     * 27. Events 7, 26 and any number with no case do nothing.
     */
    public final void onEvent(int event) {
        switch (event) {
            case 1:
                applyState((short)42);
                break;
            case 4:
                setActionState((short)42);
                break;
            case 5:
                setActionState((short)42);
                // Masks the down key if it is still held at this moment. The mask stays until
                // another state change rewrites blockedKeys.
                if((GameCanvas.keyMask & GameCanvas.KEY_DOWN) != 0)
                    blockedKeys = GameCanvas.KEY_DOWN;
                break;
            case 6:
                setActionState((short)9);
                break;
            case 7:
            default:
                break;
            case 8:
                setActionState((short)42);
                break;
            case 9:
                // Event 9 starts a blink script, queues a FINISH_NOTIFY script carrying 10, and
                // plays row 26 on parts[9] as the lower body.
                scene.addScript(new Behavior(this, Behavior.BLINK, new int[] {
                    2
                }, 20));
                scene.addScript(new Behavior(this, Behavior.FINISH_NOTIFY, 10, 80));
                subSprite = parts[9];
                startFrames(subSprite, animTable[26], 26);
                break;
            case 10:
                applyState((short)18);
                break;
            case 11:
                applyState((short)16);
                break;
            case 12:
                applyState((short)42);
                break;
            case 13:
                applyState((short)20);
                break;
            case 14:
                applyState((short)39);
                break;
            case 15:
                applyState((short)39);
                break;
            case 16:
                applyState((short)42);
                break;
            case 17:
                applyState((short)39);
                break;
            case 18:
                applyState((short)28);
                break;
            case 19:
                applyState((short)27);
                break;
            case 20:
                applyState((short)42);
                break;
            case 21:
                applyState((short)29);
                break;
            case 22:
                applyState((short)34);
                break;
            case 23:
                applyState((short)33);
                break;
            case 24:
                applyState((short)42);
                break;
            case 25:
                applyState((short)35);
                break;
            case 26:
                break;
            case 27:
                // The new diff row decides what NUM1 does next: stateTable row 24 maps it to state
                // 18, row 26 to state 40.
                diff = (short) ((phase != 2) ? 24 : 26);
                startFrames(mainSprite, animTable[28], 28);
                break;
            case 28:
                // In phase 2 the upper body returns to state 39; in any other phase it gets the
                // full reset 42.
                if (phase == 2) {
                    mainSprite = parts[5];
                    applyState((short)39);
                } else {
                    applyState((short)42);
                }
                
                break;
        }
    }

    /**
     * Shared start of a walk: parts[1] plays row 2 and moving is set. The caller then sets
     * direction and moveState, 9 for left and 10 for right.
     */
    private void setupBase() {
        subSprite = parts[1];
        startFrames(subSprite, animTable[2], 2);
        moving = true;
    }

    /**
     * The effect starts at the top edge of the source sprite and gets a SETTLE script toward the
     * point 120 pixels above its start, plus a FINISH_NOTIFY script with 75, before it is added in
     * front.
     */
    private void spawnEffect(int effectType, Sprite source) {
        Sprite sprite = ((GameWorld) scene).createSprite(effectType, source.x, source.y - source.height, 4);
        scene.addScript(new Behavior(sprite, Behavior.SETTLE, new int[] {sprite.x, sprite.y - 120}, 0));
	scene.addScript(new Behavior(sprite, Behavior.FINISH_NOTIFY, 75));
	scene.addSpriteFront(sprite);
    }

    /**
     * Reacts to another sprite by its type. Type 76 calls rise on the EnemyRow returned by
     * findSprite(4, 4), if there is one. Types 197, 198 and 358 to 360 drop a random item. Types
     * 749 to 753 and 343 change health, ammo or the weapon. Types 701 and 743 set world flags. Any
     * other type is ignored.
     */
    public final void handleSpriteEvent(Sprite other) {
        switch (other.type) {
            case 76: 
            {
                EnemyRow enemyRow = (EnemyRow) scene.findSprite(4, 4);
                if (enemyRow != null) {
                    enemyRow.rise();
                }
                break;
            }
            case 197:
            case 198:
            case 358: 
            case 359:
            case 360: 
            {
                int itemType = 0;

                // Five of the seven entries are 749, so a drop is 749 with chance 5/7 and 750 or
                // 751 with 1/7 each.
                int[] items = new int[]{
                    749,
                    749,
                    749,
                    749,
                    749,
                    750, 
                    751
                };

                // nextInt can be negative, so abs of the remainder is needed to keep the index in
                // 0..6. Even Integer.MIN_VALUE gives a remainder of -2 here, which abs turns into
                // 2.
                itemType = items[Math.abs(GameCanvas.random.nextInt() % items.length)];

                Sprite item = ((GameWorld) scene)
                    .createSprite(itemType, other.x + other.width / 2, other.y, 4);
                
                // The item is created at the source's bottom-center point, then moved up by its
                // own height.
                item.y -= item.height;

                scene.addSpriteFront(item);
                // The drift value is 2 when the hero is left of or level with the source and -2
                // otherwise, so the item drifts toward the side away from the hero.
                scene.addScript(new Behavior(item, Behavior.TABLE_DRIFT, new int[]{(x <= other.x) ? 2 : -2}, 0));
                scene.addScript(new Behavior(item, Behavior.SEEK, 16));
                scene.addScript(new Behavior(item, Behavior.PROCESS, 0));
                spawnEffect(369, other);
                break;
            }
            case 749:
                hurt(50);
                spawnEffect(187, other);
                break;
            case 750:
                secondaryWeapon.shotsLeft += 4;
                spawnEffect(366, other);
                break;
            case 751:
                // Picking up the weapon already held only adds its ammo. Any other weapon replaces
                // the current one through setCharacter, which builds a new WeaponKind of that
                // kind.
                if (weapon.kind == 3) {
                    weapon.shotsLeft += 30;
                } else {
                    setCharacter(3);
                }
                spawnEffect(367, other);
                break;
            case 752:
                if (weapon.kind == 2) {
                    weapon.shotsLeft += 10;
                } else {
                    setCharacter(2);
                }
                spawnEffect(368, other);
                break;
            case 753:
                if (weapon.kind == 5) {
                    weapon.shotsLeft += 20;
                } else {
                    setCharacter(5);
                }
                spawnEffect(370, other);
                break;
            case 701:
                // Bumps the stage counter on the canvas and marks the world as leaving; this
                // method does not switch stages itself.
                GameCanvas.instance.stage++;
                ((GameWorld) scene).leaving = true;
                break;
            case 743:
                ((GameWorld) scene).ending = true;
                break;
            case 343: 
                secondaryWeapon.shotsLeft += 4;
                // The returns leave the method as soon as the primary is refilled. Kinds with no
                // case, such as the default kind 1, reach the break with only the secondary weapon
                // refilled.
                switch (weapon.kind) {
                    case 2:
                        weapon.shotsLeft += 10;
                        return;
                    case 3:
                        weapon.shotsLeft += 30;
                        return;
                    case 5:
                        weapon.shotsLeft += 20;
                        return;
                }
                break;
        }
    }

    /**
     * Turns keys into one action-state change and one or more upper-body changes. Only the
     * highest-priority key is used, in the order fire, right, left, down, up. Table values that
     * have no case, such as 0, 5 and 43, leave the state as it is.
     */
    public void updateTransitions() {
        int inputState = GameCanvas.keyMask & ~blockedKeys;
        // Example: idle with fire held gives moveTable[0][5] = 5, which starts the fall and phase
        // 1, and stateTable[0][5] = 5, which has no applyState case and leaves the upper body as
        // it is.
        if((inputState & GameCanvas.KEY_FIRE) != 0) {
            setActionState(moveTable[moveState][5]);
            applyState(stateTable[diff][5]);
        }
        else if((inputState & GameCanvas.KEY_RIGHT) != 0) {
            setActionState(moveTable[moveState][2]);
            applyState(stateTable[diff][2]);
        }
        else if((inputState & GameCanvas.KEY_LEFT) != 0) {
            setActionState(moveTable[moveState][1]);
            applyState(stateTable[diff][1]);
        }
        else if((inputState & GameCanvas.KEY_DOWN) != 0) {
            setActionState(moveTable[moveState][4]);
            applyState(stateTable[diff][4]);
        }
        else if((inputState & GameCanvas.KEY_UP) != 0) {
            setActionState(moveTable[moveState][3]);
            applyState(stateTable[diff][3]);
        } else {
            setActionState(moveTable[moveState][0]);
            applyState(stateTable[diff][0]);
        }
        // NUM1 uses the masked held keys, while the soft-left and NUM7 check reads keyDown and
        // ignores blockedKeys. These two checks use columns 6 and 7 of stateTable.
        if((GameCanvas.keyMask & ~blockedKeys & GameCanvas.KEY_NUM1) != 0)
            applyState(stateTable[diff][6]);
        if((GameCanvas.keyDown & (GameCanvas.KEY_SOFT_LEFT | GameCanvas.KEY_NUM7)) != 0)
            applyState(stateTable[diff][7]);
    }

    /**
     * Only the first call acts, because it sets phase to 3. It clears the world's focusSprite,
     * marks the hero busy, plays row 9 on parts[8], sets moveState 6 (all zeros in moveTable) and
     * queues an ARC_MOVE script. From then on render draws only the lower sprite.
     */
    public void die() {
        if(phase != 3) {
            ((GameWorld) scene).focusSprite = null;
            busy = true;
            phase = 3;
            subSprite = parts[8];
            moveState = 6;
            startFrames(subSprite, animTable[9], 9);
            scene.addScript(new Behavior(this, Behavior.ARC_MOVE, 0));
            moving = false;
            GameCanvas.playSound(1003, false, 50);
        }
    }

    /**
     * Applies a lower-body state. Values with no case, including 0, 3, 4 and 43, change nothing.
     * When finished is set, walking only stops movement, and the fall, lowering and state 12 are
     * skipped.
     */
    private void setActionState(short state) {
        switch (state) {
            case 1:
                if(!finished) {
                    direction = -1;
                    setupBase();
                    moveState = 9;
                } else {
                    moving = false;
                }
                break;
            case 2:
                if(!finished) {
                    direction = 1;
                    setupBase();
                    moveState = 10;
                } else {
                    moving = false;
                }
                break;
            case 3:
            case 4:
            default:
                break;
            case 5:
                if(!finished) {
                    subSprite = parts[3];
                    startFrames(subSprite, animTable[5], 5);
                    scene.addScript(new Behavior(this, Behavior.FALL, Unit.fallSpeeds, 0));
                    moveState = 1;
                    phase = 1;
                }
                break;
            case 6:
                moving = true;
                // Facing left, moveTicks starts at -(speed + 2), which is -6 with the speed of 4
                // set in reset; any other direction starts at 0. Case 7 mirrors this for direction
                // 1.
                moveTicks = direction != -1 ? 0 : -(speed + 2);
                // Masks left and right and also drops them from keyMask. A held key is then ignored
                // instead of read again on the next frame.
                blockedKeys = GameCanvas.KEY_LEFT | GameCanvas.KEY_RIGHT;
                GameCanvas.keyMask &= ~blockedKeys;
                break;
            case 7:
                moving = true;
                moveTicks = direction != 1 ? 0 : -(speed + 2);
                blockedKeys = GameCanvas.KEY_LEFT | GameCanvas.KEY_RIGHT;
                GameCanvas.keyMask &= ~blockedKeys;
                break;
            case 8:
                // Allowed only from upper states 0, 3, 9, 10 and 24. It switches to phase 2, which
                // changes the shot offsets and the overlap box, and masks KEY_DOWN.
                if(!finished && (diff == 0 || diff == 10 || diff == 9 || diff == 3 || diff == 24)) {
                    subSprite = parts[4];
                    startFrames(subSprite, animTable[6], 6);
                    // Facing right gives moveState 4, any other direction 2; the same pairing of 5
                    // and 3 follows in case 9.
                    moveState = (direction != -1) ? (short)4 : (short)2;
                    phase = 2;
                    blockedKeys = GameCanvas.KEY_DOWN;
                    moving = false;
                }
                break;
            case 9:
                startFrames(subSprite, animTable[7], 7);
                moveState = (direction != -1) ? (short)5 : (short)3;
                break;
            case 10:
                direction = -1;
                moveState = 3;
                break;
            case 11:
                direction = 1;
                moveState = 5;
                break;
            case 12:
                // Only from upper state 21, which applyState 39 sets. It plays row 8 and masks
                // KEY_UP until blockedKeys is rewritten.
                if(!finished && diff == 21) {
                    startFrames(subSprite, animTable[8], 8);
                    moveState = (direction != -1) ? (short)8 : (short)7;
                    blockedKeys = GameCanvas.KEY_UP;
                }
                break;
            // Full reset of the lower body. It clears phase, movement, blocked keys, and left and
            // right from keyMask.
            case 42:
                subSprite = parts[1];
                startFrames(subSprite, animTable[0], 0);
                moving = false;
                moveState = 0;
                phase = 0;
                moveTicks = 0;
                blockedKeys = 0;
                GameCanvas.keyMask &= ~(GameCanvas.KEY_LEFT | GameCanvas.KEY_RIGHT);
                break;
        }
    }

    /**
     * Applies an upper-body state by setting mainSprite, its animation row and diff, which is then
     * the row used by stateTable and offsetTableC. Values with no case change nothing. Cases 27 to
     * 35 keep the current mainSprite and only restart its animation.
     */
    private void applyState(short state) {
        switch (state) {
            default:
                break;
            case 1:
            case 2:
                mainSprite = parts[0];
                startFrames(mainSprite, animTable[3], 3);
                diff = (state == 1) ? (short)9 : (short)10;
                break;
            case 42:
                mainSprite = parts[0];
                startFrames(mainSprite, animTable[1], 1);
                diff = 0;
                break;
            case 10:
                aimDirection = 6;
                break;
            case 11:
                aimDirection = 2;
                break;
            case 14:
                mainSprite = parts[2];
                startFrames(mainSprite, animTable[10], 10);
                diff = 1;
                break;
            case 15:
            {
                // The secondary shot's result is ignored, and diff and the main sprite stay as
                // they were.
                tryAction(false);
                break;
            }
            case 16: {
                mainSprite = parts[2];
                startFrames(mainSprite, animTable[13], 13);
                diff = 3;
                break;
            }
            // A touching unit takes the close hit with diff 23. With nothing touching, the hero
            // fires: on success row 11 plays with diff 2, otherwise row 13 with diff 3. Case 40
            // does the same with parts[5] and diff values 25, 20 and 21.
            case 18: {
                Unit target = findTouchedSprite();
                if(target != null) {
                    diff = 23;
                    attachTo(target);
                } else {
                    mainSprite = parts[2];
                    if(tryAction(true)) {
                        startFrames(mainSprite, animTable[11], 11);
                        diff = 2;
                    } else {
                        startFrames(mainSprite, animTable[13], 13);
                        diff = 3;
                    }
                }
                break;
            }
            case 20:
                mainSprite = parts[2];
                startFrames(mainSprite, animTable[12], 12);
                diff = 4;
                break;
            case 27:
                startFrames(mainSprite, animTable[21], 21);
                diff = 13;
                break;
            case 28:
                if(tryAction(true)) {
                    startFrames(mainSprite, animTable[19], 19);
                    diff = 12;
                } else {
                    startFrames(mainSprite, animTable[21], 21);
                    diff = 13;
                }
                break;
            case 29:
                startFrames(mainSprite, animTable[20], 20);
                diff = 14;
                break;
            case 33:
                diff = 17;
                startFrames(mainSprite, animTable[25], 25);
                break;
            case 34:
                if(tryAction(true)) {
                    diff = 16;
                    startFrames(mainSprite, animTable[23], 23);
                } else {
                    diff = 17;
                    startFrames(mainSprite, animTable[25], 25);
                }
                break;
            case 35:
                diff = 18;
                startFrames(mainSprite, animTable[24], 24);
                break;
            case 39:
                mainSprite = parts[5];
                startFrames(mainSprite, animTable[17], 17);
                diff = 21;
                break;
            case 40: {
                Unit target = findTouchedSprite();
                if(target != null) {
                    diff = 25;
                    attachTo(target);
                } else {
                    mainSprite = parts[5];
                    if(tryAction(true)){
                        startFrames(mainSprite, animTable[15], 15);
                        diff = 20;
                    } else {
                        startFrames(mainSprite, animTable[17], 17);
                        diff = 21;
                    }
                }
                break;
            }
            case 41:
                mainSprite = parts[5];
                startFrames(mainSprite, animTable[16], 16);
                diff = 22;
                break;
            case 44:
                // In phase 1 this uses parts[7] with diff 15; otherwise it uses parts[5] with diff
                // 19, and only while finished is false.
                if(phase == 1) {
                    mainSprite = parts[7];
                    startFrames(mainSprite, animTable[22], 22);
                    diff = 15;
                } else if(!finished) {
                    mainSprite = parts[5];
                    startFrames(mainSprite, animTable[14], 14);
                    diff = 19;
                }
                break;
            case 45:
                // Only in phase 0; it also masks KEY_DOWN until another state rewrites
                // blockedKeys.
                if (phase == 0) {
                    mainSprite = parts[6];
                    startFrames(mainSprite, animTable[18], 18);
                    diff = 11;
                    blockedKeys = GameCanvas.KEY_DOWN;
                }
                break;
        }
    }

    /**
     * In phase 2 a single box is used: the hero's own x, width and height with 14 pixels cut from
     * the top. Otherwise the other sprite must overlap the sub or the main sprite's box. Boxes
     * treat y as the bottom and y - height as the top, and every comparison is strict, so boxes
     * that only share an edge do not count.
     */
    public boolean overlaps(Sprite other) {
        if(phase == 2) {
            return other.x + other.width > x && other.x < x + width
                    && other.y > y - height + 14
                    && other.y - other.height < y;
        }
        return (other.x + other.width > subSprite.x && other.x < subSprite.x + subSprite.width
                && other.y > subSprite.y - subSprite.height
                && other.y - other.height < subSprite.y)
                || (other.x + other.width > mainSprite.x && other.x < mainSprite.x + mainSprite.width
                && other.y > mainSprite.y - mainSprite.height
                && other.y - other.height < mainSprite.y);
    }

    /**
     * Builds the primary weapon: kinds 2, 3 and 5 pass 10, 30 and 20, while 4 and any other value
     * build kind 1 with -1. On the first call the new kind's sound is prefetched. Later the old
     * sound is released and the new one prefetched only when the kind changes, the new kind's
     * sound is not -1, and the old kind is not 5.
     */
    public final void setCharacter(int kind) {
        WeaponKind projectile;
        switch(kind) {
            case 2:
                projectile = new WeaponKind((short)2, (short)10, (GameWorld) scene, 710, this);
                break;
            case 3:
                projectile = new WeaponKind((short)3, (short)30, (GameWorld) scene, 710, this);
                break;
            case 5:
                projectile = new WeaponKind((short)5, (short)20, (GameWorld) scene, 710, this);
                break;
            case 4:
            default:
                projectile = new WeaponKind((short)1, (short)-1, (GameWorld) scene, 710, this);
                break;
        }
        
        if(weapon != null) {
            if(projectile.kind != weapon.kind && WeaponKind.KIND_SOUND[projectile.kind] != -1 && weapon.kind != 5) {
                GameCanvas.releaseSound(WeaponKind.KIND_SOUND[weapon.kind]);
                GameCanvas.prefetchSound(WeaponKind.KIND_SOUND[projectile.kind]);
            }
        }
        else {
            GameCanvas.prefetchSound(WeaponKind.KIND_SOUND[projectile.kind]);
        }

        weapon = null;
        weapon = projectile;
    }

    /**
     * Only when the given weapon is the current primary does the hero fall back to a kind 1
     * weapon; any other argument is ignored. Unlike setCharacter, no sound is released or
     * prefetched here.
     */
    public void attachProjectile(WeaponKind removed) {
        if(removed == weapon) {
            weapon = null;
            weapon = new WeaponKind((short)1, (short)-1, (GameWorld) scene, 710, this);
        }
    }

    /**
     * Holds the skipDraw value seen by the previous render call.
     */
    private boolean wasFlagged = false;
    private Sprite mainSprite;
    private Sprite subSprite;
    public int lives;
    public int lives2;
    /**
     * Respawn point, saved every 32nd tick by the TRACK_POS script.
     */
    public int savedX;
    public int savedY;
    /**
     * Direction of the secondary weapon, set by applyState 10 or 11.
     */
    private int aimDirection;

    /**
     * Lower-body state: row in moveTable and offsetTableD, and 6 after death.
     */
    private short moveState;
    /**
     * Upper-body state set by applyState and onEvent: row in stateTable and offsetTableC, also
     * read by pickFrameIndex and setActionState.
     */
    private short diff;

    // Next action state for each move state, indexed by input (none, 4, 8, 1, 2, 0x10).
    private static final short moveTable[][] = {
            {0, 1, 2, 0, 8, 5},
            {0, 7, 6, 0, 0, 0},
            {0, 0, 11, 43, 0, 43},
            {9, 12, 12, 12, 0, 12},
            {0, 10, 0, 43, 0, 43},
            {9, 12, 12, 12, 0, 12},
            {0, 0, 0, 0, 0, 0},
            {0, 0, 0, 43, 0, 43},
            {0, 0, 0, 43, 0, 43},
            {42, 3, 2, 0, 8, 5},
            {42, 1, 4, 0, 8, 5},
            {0, 0, 0, 0, 0, 0}
    };

    // Next upper-body state for each state, indexed like moveTable plus 0x80 and 0x2020 keys.
    private static final short stateTable[][] = {
            {0, 1, 2, 45, 44, 5, 14, 15},
            {0, 0, 0, 0, 0, 0, 0, 15},
            {0, 0, 0, 0, 0, 0, 0, 15},
            {0, 10, 11, 0, 44, 0, 18, 15},
            {0, 0, 0, 0, 0, 0, 0, 15},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {42, 3, 2, 45, 44, 5, 14, 15},
            {42, 1, 4, 45, 44, 5, 14, 15},
            {0, 0, 0, 0, 0, 0, 0, 15},
            {0, 0, 0, 0, 0, 0, 0, 15},
            {0, 29, 29, 28, 29, 0, 28, 15},
            {0, 0, 0, 0, 0, 0, 0, 15},
            {0, 0, 0, 0, 0, 0, 0, 15},
            {0, 0, 0, 0, 0, 0, 0, 15},
            {0, 35, 35, 34, 34, 0, 34, 15},
            {0, 0, 0, 0, 0, 0, 0, 15},
            {0, 0, 0, 0, 0, 0, 0, 15},
            {0, 0, 0, 0, 0, 0, 0, 15},
            {0, 41, 41, 41, 40, 41, 40, 15},
            {0, 0, 0, 0, 0, 0, 0, 15},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 10, 11, 0, 44, 0, 18, 15},
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 10, 11, 0, 0, 0, 40, 15}
    };

    // Shot offsets (x, y pairs per frame index) for each weapon kind.
    private static final short offsetTableA[][] = {
            {0, 0, 0, 0, 0, -12, 0, 0, 0, 0, 0, 0, -8, -12, 0, 0, 0, 0,
                    0, 0},
            {18, -46, 0, 0, 32, -23, 0, 0, 5, -8, 0, 0, -10, -23, 0, 0, 2,
                    -46, 11, -8},
            {18, -46, 0, 0, 32, -23, 0, 0, 5, -8, 0, 0, -10, -23, 0, 0, 2,
                    -46, 11, -8},
            {18, -46, 0, 0, 32, -23, 0, 0, 5, -8, 0, 0, -10, -23, 0, 0, 2,
                    -46, 11, -8},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {25, -59, 0, 0, 44, -30, 0, 0, 11, -5, 0, 0, -10, -30, 0, 0,
                    7, -59, 17, -5}
    };

    // Shot offsets used in phase 2.
    private static final short offsetTableB[][] = {
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 30, -15, 0, 0, 0, 0, 0, 0, -11, -15, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 30, -15, 0, 0, 0, 0, 0, 0, -11, -15, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 30, -15, 0, 0, 0, 0, 0, 0, -11, -15, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 43, -23, 0, 0, 0, 0, 0, 0, -11, -23, 0, 0, 0, 0, 0, 0}
    };

    // Main sprite offsets (left x, right x, y) per upper-body state.
    private static final short offsetTableC[] = {
            -2, 6, 0, -10, 8, -10, -10, 8, -10, -10, 8, -10, -10, 8, -10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2, 3, 0, -2, 4, 0, 13, -1, 5, 13, -1, 5, 13,
            -1, 5, 13, -1, 5, 5, 10, 20, 5, 10, 20, 5, 10, 20, 5, 10, 20, -11, 7, 0, -11, 7, 0, -11, 7, 0, -11, 7, 0, -8, 4, -4, -8, 4, -4, -7, 2, 7, -7, 2, 7
    };

    // Sub sprite offsets (left x, right x, y) per move state.
    private static final short offsetTableD[] = {
            0, 0, 12, 5, 12, 13, 0, 0, 10, 0, 0, 10, 0, 5, 10, 0, 5, 10, 0, 0, 0, 0, 0, 13, 0, 5, 13, 0, 0, 10, 0, 0, 10, 0, 0, 0
    };

    private static final int STATE_IDLE = 0;
    private static final int STATE_WALK_UP = 1;
    private static final int STATE_WALK_DOWN = 2;
    private static final int STATE_ATTACK_A = 3;
    private static final int STATE_DEFEND = 4;
    private static final int STATE_HURT = 5;
    private static final int STATE_DEAD = 6;
    private static final int STATE_JUMP = 7;
    private static final int STATE_GUARD = 8;
    private static final int STATE_SKILL = 9;
    private static final int STATE_CHARGE = 10;
    private static final int STATE_SPIN = 11;
    private static final int STATE_SLIDE = 12;
    private static final int STATE_CROUCH = 13;
    private static final int STATE_RISE = 14;
    private static final int STATE_LAND = 15;
    private static final int STATE_FALL = 16;
    private static final int STATE_STRIKE = 17;
    private static final int STATE_FINISH = 18;
    private static final int STATE_BLOCK = 19;
    private static final int STATE_TURN = 20;
    private static final int STATE_RECOVER = 21;
    private static final int STATE_PUSH = 22;
    private static final int STATE_PULL = 23;
    private static final int STATE_DASH = 24;
    private static final int STATE_CAST = 25;
    private static final int STATE_HOLD = 26;
    private static final int STATE_EXIT = 27;
    private static final int STATE_SHOUT = 28;

    /**
     * Each startFrames call in this class passes one of these rows together with that row's own
     * index.
     */
    private static final short animTable[][] = {
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {1, 2, 3, 4, 5, 6, 7, 8},
            {0, 1, 2, 3, 4},
            {0, 0, 0},
            {0, 1, 1, 2, 2, 3, 3, 3, 2, 2, 1, 1, 0},
            {0, 1},
            {1},
            {1, 0},
            {0, 0, 0, 0, 1, 1, 1, 1},
            {0, 1},
            {1, 2, 3, 1},
            {1, 0},
            {1, 1, 1, 1},
            {0, 1},
            {1, 2, 3, 1},
            {1, 0},
            {1, 1, 1, 1},
            {0},
            {0, 1, 2},
            {0},
            {0, 0, 0, 0},
            {2},
            {0, 1, 2},
            {2},
            {0},
            {0, 0, 0, 0, 0, 0, 0},
            {1, 1, 1, 0},
            {0, 0, 0, 0}
    };
}

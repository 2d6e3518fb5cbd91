/*
 * Runs one pooled skill effect that counts down a lifetime, moves, animates and damages the units
 * it overlaps. setup places it and sets its owner, animation group, lifetime and starting
 * velocity; setModes and setExtra choose how it hits, how it moves and what it spawns. update
 * counts the lifetime down and runs the hit test the type asks for, returning false once the skill
 * should end. move steers it by moveMode, advanceFrame steps its animation, and draw shows the
 * frame through the owner or, for type 6, GameData.actorSprite. A hit computes damage, shows a
 * floating number, may apply status effects and may start a follow-up skill from EffectPlayer's
 * pool.
 */
import javax.microedition.lcdui.Graphics;

public final class Skill {
    private int posX;
    public int posY;
    private byte type = 0;
    private byte subMode;
    private byte moveMode = 0;
    /**
     * Row of GameData.effectTable tried on each hit, negative for none; type 3 also hands it to
     * Game.spawnEffect.
     */
    private int effectIndex;
    /**
     * Percent of the base damage that a hit deals.
     */
    private int damagePercent;
    private int spawnArg;
    /**
     * Animation row used for both drawing and the hit box, taken from the owner or, for type 6,
     * from actorSprite.
     */
    private int groupIndex;
    /**
     * Owner row to play on a hit unit as a follow-up skill; -1 turns this off.
     */
    private int itemIndex;
    private int frame;
    /**
     * Counts advanceFrame calls between frame steps, 0 or 1; type 4 only hits while it is 1.
     */
    private byte state = 0;
    public int speed = 0;
    public Sprite owner;
    public Sprite target;
    /**
     * Lifetime in ticks; update returns false once it reaches 0.
     */
    private int delay;
    private int velX;
    private int velY;
    private int speedScale;
    private int angle;

    public final void setup(Sprite owner, int groupIndex, int itemIndex, int speedScale, int angle, int posX, int posY, int delay, int speed) {
        this.owner = owner;
        this.groupIndex = groupIndex;
        this.itemIndex = itemIndex;
        this.speedScale = speedScale;
        this.angle = angle;
        // The product is shifted right by 10, a division by 1024 rounding down: speedScale 8 and a
        // sine value of 512 give velX 4.
        this.velX = (speedScale * MathUtil.sin(angle)) >> 10;
        this.velY = (speedScale * MathUtil.cos(angle)) >> 10;
        this.posX = posX;
        this.posY = posY;
        this.delay = delay;
        this.speed = speed;
        this.frame = 0;
        this.state = 0;
    }

    public final void setExtra(int effectIndex, int damagePercent, int spawnArg) {
        this.effectIndex = effectIndex;
        this.damagePercent = damagePercent;
        this.spawnArg = spawnArg;
    }

    /**
     * Also writes effectIndex and damagePercent, so whichever of setModes and setExtra runs last
     * decides those two.
     */
    public final void setModes(int type, int subMode, int moveMode, int effectIndex, int damagePercent) {
        this.type = (byte) type;
        this.subMode = (byte) subMode;
        this.moveMode = (byte) moveMode;
        this.effectIndex = effectIndex;
        this.damagePercent = damagePercent;
    }

    public final void draw(Graphics g) {
        switch (this.type) {
            case 6:
                GameData.actorSprite.drawFrame(g, this.groupIndex, this.frame, this.posX, this.posY);
                return;
            default:
                this.owner.drawFrame(g, this.groupIndex, this.frame, this.posX, this.posY);
                return;
        }
    }

    public final boolean update() {
        // The countdown runs before any check, so a skill set up with delay 1 ends on its first
        // update and one with delay 0 ends at once.
        if (this.delay > 0) {
            this.delay--;
            if (this.delay == 0) {
                switch (this.moveMode) {
                    case 4:
                        // 40 / (difficulty + 40) is integer division: with difficulty 0 the factor
                        // is 13, so a calcDamage of 200 gives 200 * 13 / 100 + 100 = 126; with any
                        // positive difficulty the factor is 3, giving 106.
                        Game.player.applyDamage(((Game.player.calcDamage((byte) 3) * (3 + (10 * (40 / (Game.difficulty + 40))))) / 100) + 100);
                        break;
                }
            }
        }
        if (this.delay == 0) {
            return false;
        }
        int i;
        switch (this.type) {
            case 0:
            case 6:
                break;
            default:
                // Ends at the first unit in the list that Unit.isAllied pairs with the owner's
                // team and that hitsTarget accepts; type 4 never ends here, because hitsTarget
                // returns false for it.
                for (i = 0; i < BattleScene.unitCount; i++) {
                    if (Unit.isAllied(((Unit) this.owner).team, BattleScene.units[i].team) && hitsTarget(BattleScene.units[i])) {
                        return false;
                    }
                }
                break;
            case 3:
                // Fires one tick before the lifetime runs out.
                if (this.delay == 1) {
                    Game.pause();
                    Game.spawnEffect(this.effectIndex, this.damagePercent, this.spawnArg);
                    break;
                }
                break;
            case 5:
                boolean anyHit = false;
                // Unlike the default case, every team-2 unit is tested, so one tick can damage
                // several units before the skill ends.
                for (i = 0; i < BattleScene.unitCount; i++) {
                    if (BattleScene.units[i].team == 2 && hitsTarget(BattleScene.units[i])) {
                        anyHit = true;
                    }
                }
                if (anyHit) {
                    return false;
                }
                break;
        }
        return true;
    }

    public final void move() {
        // A skill in moveMode 1 to 3 whose Unit target (kinds 6, 7, 8, 10) is dead and finished
        // gets delay 0, so its next update ends it; this tick still moves.
        switch (this.moveMode) {
            case 1:
            case 2:
            case 3:
                switch (this.target.kind) {
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                        Unit tgt = (Unit) this.target;
                        if (tgt.hp <= 0 && tgt.finished) {
                            this.delay = 0;
                            break;
                        }
                    default:
                        break;
                }
        }
        switch (this.moveMode) {
            case 1:
                this.angle = MathUtil.angleOf(this.target.worldX - this.posX, this.target.worldY - this.posY);
                this.velX = (this.speedScale * MathUtil.sin(this.angle)) >> 10;
                this.velY = (this.speedScale * MathUtil.cos(this.angle)) >> 10;
                break;
            case 2:
                // Spreads the remaining distance over the ticks left: 90 pixels with delay 8 gives
                // 10 per tick, arriving as the lifetime runs out.
                this.velX = (this.target.worldX - this.posX) / (this.delay + 1);
                this.velY = (this.target.worldY - this.posY) / (this.delay + 1);
                break;
            case 3:
                // Jumps onto the target in one move, at one more than its worldY.
                this.velX = this.target.worldX - this.posX;
                this.velY = (this.target.worldY + 1) - this.posY;
                break;
            case 4:
                // Above delay 20 it backs away from the player, fast at first and slower as delay
                // drops: delay 40 gives speed 80, delay 30 gives 80 / 11 = 7. After that it closes
                // on a point at the player's worldY minus 25 over the remaining ticks.
                if (this.delay > 20) {
                    this.angle = MathUtil.angleOf(Game.player.worldX - this.posX, Game.player.worldY - this.posY);
                    this.velX = -(((80 / ((40 - this.delay) + 1)) * MathUtil.sin(this.angle)) >> 10);
                    this.velY = -(((80 / ((40 - this.delay) + 1)) * MathUtil.cos(this.angle)) >> 10);
                    break;
                } else {
                    this.velX = (Game.player.worldX - this.posX) / (this.delay + 1);
                    this.velY = ((Game.player.worldY - 25) - this.posY) / (this.delay + 1);
                    break;
                }
            default:
                break;
        }
        this.posX += this.velX;
        this.posY += this.velY;
    }

    private boolean hitsTarget(Unit unit) {
        if (!unit.isTargetable()) {
            return false;
        }
        // Strict box overlap. The unit's box is getCurrentValue 4 to 7 around its world point, and
        // the skill's box is the owner's frame values 0 to 3 for this group and frame around posX,
        // posY. Values 4/5 and 0/1 compare on y, 6/7 and 2/3 on x, and touching edges do not
        // count.
        if ((unit.getCurrentValue(4) + unit.worldY >= this.owner.getFrameValue(this.groupIndex, this.frame, 1) + this.posY || unit.getCurrentValue(5) + unit.worldY <= this.owner.getFrameValue(this.groupIndex, this.frame, 0) + this.posY || unit.getCurrentValue(6) + unit.worldX >= this.owner.getFrameValue(this.groupIndex, this.frame, 3) + this.posX || unit.getCurrentValue(7) + unit.worldX <= this.owner.getFrameValue(this.groupIndex, this.frame, 2) + this.posX) ? false : true) {
            switch (this.type) {
                case 4:
                    // Type 4 hits only on the odd half of advanceFrame's two-call cycle, then
                    // falls through to the shared damage code.
                    if ((this.state & 1) != 1) {
                        return false;
                    }
                case 1:
                case 2:
                case 5:
                    int atk = ((Unit) this.owner).calcDamage((byte) 5);
                    // Integer math: attack 100 against a calcDamage(7) of 100 gives 10000 / 200 =
                    // 50, then 50 * 150 / 100 = 75 at damagePercent 150.
                    int dmg = ((atk * atk) / (atk + unit.calcDamage((byte) 7))) * this.damagePercent;
                    dmg /= 100;
                    if (this.effectIndex >= 0) {
                        applyDamagePair(this.effectIndex, unit, this.angle);
                    }
                    // Stage code 88 uses its own floating-text offsets and motion arguments for
                    // team-1 units and for kind-8 units.
                    if (GameData.stageCode == 88 && unit.team == 1) {
                        BattleScene.getFloatTexts().addFloatText(8, unit.team == 1 ? 2 : 0, dmg, unit.worldX, unit.worldY - 50, -5, MathUtil.randomInt(-4, 4));
                    } else if (GameData.stageCode == 88 && unit.kind == 8) {
                        BattleScene.getFloatTexts().addFloatText(8, unit.team == 1 ? 2 : 0, dmg, unit.worldX + 50, (unit.worldY - 50) + 120, 5, MathUtil.randomInt(-4, 4));
                    } else {
                        BattleScene.getFloatTexts().addFloatText(8, unit.team == 1 ? 2 : 0, dmg, unit.worldX, unit.worldY - 50, MathUtil.randomInt(-4, 4), -5);
                    }
                    // Damage is passed to applyDamage as a negative amount.
                    unit.applyDamage(-dmg);
                    if (this.itemIndex != -1) {
                        // spawn a follow-up skill that plays the hit animation on the target
                        Sprite caster = (Unit) this.owner;
                        Skill follow = EffectPlayer.getInstance().obtainSkill();
                        switch (caster.kind) {
                            case 6:
                                // The follow-up lives for one pass of that row: 6 steps at
                                // frameDuration 3 give delay 18. Composite casters count steps in
                                // frameIndices, others in frameData.
                                follow.setup(caster, this.itemIndex, -1, 0, 0, 0, 0, ((CompositeActor) caster).frameIndices[this.itemIndex].length * caster.frameDuration, 0);
                                break;
                            default:
                                follow.setup(caster, this.itemIndex, -1, 0, 0, 0, 0, caster.frameData[this.itemIndex].length * caster.frameDuration, 0);
                                break;
                        }
                        // Type 0 skips hit tests, moveMode 3 keeps the follow-up on the hit unit,
                        // and itemIndex -1 stops further chaining.
                        follow.setModes(0, -1, 3, 0, 0);
                        follow.target = unit;
                    }
                    break;
            }
            // Type 4 reports no hit, so update keeps it alive to hit again; every other type
            // reports the hit.
            switch (this.type) {
                case 4:
                    return false;
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Row layout as read here: [0] a chance compared with randomInt(0, 99), [1] passed as
     * addEffect's third argument, [2] the number of pairs, then (id, value) pairs from index 3.
     * Example: a row starting with 30 applies its pairs only when the roll falls below 30.
     */
    private static void applyDamagePair(int effectIndex, Unit unit, int angle) {
        if (MathUtil.randomInt(0, 99) < GameData.effectTable[effectIndex][0]) {
            for (int i = 0; i < GameData.effectTable[effectIndex][2]; i++) {
                switch (GameData.effectTable[effectIndex][3 + (i << 1)]) {
                    case 12:
                        // Id 12 also sets the unit's direction from Unit.facingFor of the skill's
                        // angle.
                        unit.direction = Unit.facingFor(angle);
                        break;
                    default:
                        break;
                }
                unit.addEffect(GameData.effectTable[effectIndex][3 + (i << 1)], GameData.effectTable[effectIndex][4 + (i << 1)], GameData.effectTable[effectIndex][1]);
            }
        }
    }

    public final void advanceFrame() {
        // The frame steps every second call: state goes to 1, then to 2, which resets it and
        // advances the frame. A frame already past the row end forces the step at once so it wraps
        // to 0.
        this.state = (byte) (this.state + 1);
        switch (this.type) {
            case 6:
                if (this.frame >= GameData.actorSprite.frameData[this.groupIndex].length) {
                    this.state = (byte) 2;
                    break;
                }
                break;
            default:
                if (this.frame >= this.owner.getFrameCount(this.groupIndex)) {
                    this.state = (byte) 2;
                    break;
                }
                break;
        }
        if (this.state >= 2) {
            this.state = (byte) 0;
            switch (this.type) {
                case 6:
                    this.frame++;
                    this.frame = this.frame >= GameData.actorSprite.frameData[this.groupIndex].length ? 0 : this.frame;
                    return;
                default:
                    this.frame++;
                    this.frame = this.frame >= this.owner.getFrameCount(this.groupIndex) ? 0 : this.frame;
                    break;
            }
        }
    }

    /**
     * Clears the links for pool reuse; type, modes, position and extras keep their old values
     * until setup, setModes and setExtra run again.
     */
    public final void reset() {
        this.delay = 0;
        this.frame = 0;
        this.state = (byte) 0;
        this.owner = null;
        this.target = null;
    }
}

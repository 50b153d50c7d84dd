/*
 * Runs the per-frame behaviour of two monster types and paints a loading screen with a rotating
 * quote. Each AI method is a state machine keyed on the monster's state. Inside a state, stage or
 * stepIndex tracks the sub-step, and animSpeed counts up toward attackDelay2 before the next
 * decision. Both AIs share the static fields: health at or below zero starts a screen shake and
 * moves to state 5. There, damage text is spawned in two rounds through effectLayers until layer 0
 * empties. Attack steps wait until no entry in drops has a lifetime of 50 or more before returning
 * to state 0. paintQuote advances the timer field, draws a progress bar from it and, once timer
 * reaches 12, clears caches and sets step to 1.
 */
package unnamed;

import basic.BeginMidlet;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameWorld extends Screen implements Updatable,Drawable  {
  public static  Camera camera=null;
  public static  Monster player=null;

  /**
   * Only read here: both attack loops count Entity elements with lifetime of at least 50 and treat
   * a count of zero as the attack having finished.
   */
  private static Vector drops=new Vector();
  private static Widget activeGroup = null;
  private static Widget cachedInput=null;
  public static Widget bldgTargetInput=null;
  public static boolean bossDefeated=false;
  public static short[] buildOrder={
    (short)13,(short)10,(short)3,(short)9};
  public static boolean enabled2=true;
  public static boolean visible=true;
  boolean dirty2=false;
  private static byte attackPhase = 0;
  public static boolean cameraLocked=false; 
 

  public static boolean ended = false;
  private static byte animA=0;
  private static byte animB=0;
  /**
   * Set to null when a death begins and between the two damage-text rounds, so a null value is
   * what triggers the next spawnDamageText call.
   */
  static Vector[] effectLayers=null;
  public static byte patternIndex = 0;
  public byte attackLimit=3;
  public byte attackDelay2=30;
  public static byte bonus=0; 
  /**
   * Filled lazily with bomb kinds: updateEnemyAi picks them by bonus, while updateAttackAi only
   * makes sure animFrames is non-null.
   */
  public static byte[] animFrames = null;
  /**
   * Index 0 is the ordinary bomb kind; when an unthrown bomb of that kind finishes its throw, it
   * is replaced by one of the kind at index 1.
   */
  public static byte[] collisionMap = null;
  public static boolean actionPending=false;
  public static  Bomb activeBomb = null;
  public static  byte cooldown = 0;
  public  short attackRange=0;
  public  boolean facingRight;
  /**
   * Each row holds flattened x,y pairs and is selected by bonus, so bonus must stay within 0 to 4
   * wherever a row is read.
   */
  public static short[][] spawnPoints = null;
  public  byte gameMode;
  static String[] labels = null;
  static byte alertLevel = 0;


 /**
  * Steps the relocating monster one frame. State 0 slides an attack sprite over stages 0 and 1.
  * Stage 2 waits on animSpeed, then either relocates or, when the player is in range, enters state
  * 2 to fire. State 3 plays the fly effect, and state 5 runs the shared death sequence.
  */
 private void updateAttackAi(Monster m) {
  if (spawnPoints == null) {
   spawnPoints = new short[][] { 
     new short[] { 80, 110, (short)240, (short)110, (short)420, (short)110, (short)60,(short)280,(short)440,(short)280,(short)440,(short)410,(short)60,(short)410},
     new short[] { (short)640, (short)440, (short)810, (short)440, (short)620, (short)530,(short)840,(short)530}, 
     new short[] {(short)1210,(short)320,(short)1370,(short)320,(short)1210,(short)500,(short)1370,(short)500},
     new short[] {60,340,270,350,75,530,270,530,160,440}, 
     new short[] { (short)640, (short)440, (short)810, (short)440, (short)620, (short)530,(short)840,(short)530,(short)720,(short)460}, 
   };
  }
  if (m.state == 0) {
   actionPending = false;
   if (animFrames == null) {
    animFrames = new byte[] { (byte)5};
   }
   // The death check runs before any stage logic, so a monster at zero health stops mid-attack;
   // the shake is centred half a frame height above its feet on screen.
   if (m.health <= 0) {
    GameCanvas.setScreenShake(m.posX - camera.getX(), m.posY - camera.getY() - m.sprite.frameHeight() / 2);
    m.state = 5;
    effectLayers = null;
    actionPending = false;
    bossDefeated = false;
    player.setFlag(true);
    m.stage = 0;
    m.setAnimation(0);
    return;
   }

   // A cooldown above 5 restarts the slide sequence from stage 0.
   if (cooldown > 5) {
    cooldown = 0;
    m.stage = 0;
   }
   m.setAnimation(0);
   if (m.stage == 0) {
    m.cooldown = 100;
    // attackSprite is null at the start of each slide, so the direction is fixed once here from
    // facingRight: the offset either starts at 0 and grows, or starts at a frame height plus 2 and
    // shrinks.
    if (m.attackSprite == null) {
    m.attackSprite = Assets.loadSprite("/ssattack.sprite", "ssattack");
    if (facingRight) {
      m.slideOffset = (byte) 0;
      m.mirrored = true;
     } else {
      m.slideOffset = (short)(m.sprite.frameHeight() + 2);
     }
    }
     // Frame 4 is set every tick until the sprite reports finished; then frame 5 is set and the
     // slide moves to stage 1.
     m.attackSprite.setFrame(4);
    if (m.attackSprite.isFinished()) {
      m.attackSprite.setFrame(5);
      m.stage = 1;
    }
    m.attackSprite.nextFrame();
    
   }
   else if (m.stage == 1) {
    m.attackSprite.nextFrame();
    // The offset moves by a tenth of the frame height per tick; with a 40-pixel frame it grows 4
    // per tick from 0 and passes 40 on the 11th tick. Then it is clamped, facingRight flips and
    // stage 2 begins.
    if (facingRight) {
     m.slideOffset += m.sprite.frameHeight() / 10;
     if (m.slideOffset > m.sprite.frameHeight()) {
      m.slideOffset = (short)m.sprite.frameHeight();  
      facingRight = false;
      m.stage = 2;
      m.attackSprite = null;
      m.sprite.setBox( (short[])null);
      m.cooldown = 0;
     }
    } else {
     // Shrinking from 42 by 4 per tick reaches -2 on the 11th tick, is clamped to 0 and flips
     // facingRight back, so successive slides alternate direction.
     m.slideOffset -= m.sprite.frameHeight() / 10;
     if (m.slideOffset <= 0) {
     m.slideOffset = 0;
     m.stage = 2;
     this.facingRight = true;
     m.attackSprite = null;
     m.mirrored = false;
     m.sprite.setBox( (short[])null);
     // This end of the slide opens a 100-tick window counted down in attackRange, and re-enables a
     // pending building target input once before releasing it.
     this.attackRange = 100;
     if (bldgTargetInput != null) {
      bldgTargetInput.setActive(true);
      bldgTargetInput = null;
     }
    }
   }
   }
   else {
   // With a non-zero bonus, the window runs out: once attackRange goes negative, the slide
   // restarts from stage 0.
   if (this.bonus != 0) {
    this.attackRange--;
    if (this.attackRange < 0) {
     m.stage = 0;
     return;
    }
   }
    
    // animSpeed counts up to attackDelay2, 30 by default, before any move or attack is considered.
    if ( m.animSpeed < this.attackDelay2 ) {
    m.animSpeed++;
    return;
   }
   // With facingRight set the monster relocates instead of attacking, then restarts the slide.
   if (this.facingRight) {
    // pick a spawn point that is on screen and does not overlap the player
    int index = MathUtil.randomInt(spawnPoints[bonus].length / 2);
    int spawnX = spawnPoints[bonus][index * 2] + MathUtil.randomBetween(-10, 10);
    int spawnY = spawnPoints[bonus][index * 2 + 1] + MathUtil.randomBetween(-20, 20);
    // The search starts at a random pair, walks forward cyclically and jitters each pair by up to
    // 10 in x and 20 in y. After more tries than there are pairs, the last candidate is used
    // anyway; a five-pair row allows six retries.
    int tries = 0;
    while (!MathUtil.intersects(spawnX - m.spriteWidth / 2, spawnY - m.spriteHeight, m.spriteWidth, m.spriteHeight, this.camera.getX(), this.camera.getY(), GameCanvas.screenWidth, GameCanvas.screenHeight) || overlaps(m, this.player)) {
     index = (index + 1) % (spawnPoints[bonus].length / 2);
     spawnX = spawnPoints[bonus][index * 2] + MathUtil.randomBetween(-10, 10);
     spawnY = spawnPoints[bonus][index * 2 + 1] + MathUtil.randomBetween(-20, 20);
     ++tries;
     if (tries > spawnPoints[bonus].length / 2) {
      break;
     }
    }

     m.moveTo(spawnX, spawnY);
    m.stage = 0;
    return;
   }
   // State 2 starts only when isOutOfRange reports false for the player's mid-body point, with
   // stepIndex and animSpeed zeroed so the attack begins at its first step.
   if (!m.isOutOfRange(this.player.posX, this.player.posY - this.player.spriteHeight/2, m.hitboxWidth, m.hitboxHeight)) {
    m.stepIndex = 0;
    m.animSpeed = 0;
    m.state=2;
   }
   }
  }
  else if (m.state == 3) {
    // The effect is loaded on first entry. Step 0 waits for animation 4, step 1 waits for effect
    // frame 1, and the last step holds until no drop with lifetime 50 or more remains.
    if (m.flyEffect == null) {
     m.flyEffect = Assets.loadSprite("/ssattack.sprite", "ssattack");
    }
     if (m.stepIndex == 0) {
      m.setAnimation(4);
      if (m.sprite.isFinished()) {
       m.setAnimation(5);
       m.flyEffect.setFrame( 1);
       m.stepIndex = 1;
     }
    } else if (m.stepIndex == 1) {
     if (m.flyEffect.isFinished()) {
       m.flyEffect.setFrame( 2);
       m.stepIndex = 2;
     }
    } else {
     int bombsVisible=0;
     int size = drops.size();
     for (int i = 0; i < size; i++) {
      if (( (Entity) drops.elementAt(i)).lifetime >= 50) {
       bombsVisible++;
      }
    } 
    if ( bombsVisible== 0) {
    
    m.flyEffect.setFrame(3);
    if (m.flyEffect.isFinished()) {
     // Only after frame 3 finishes are activeBomb and the effect cleared, so the next entry into
     // state 3 reloads the effect.
     this.activeBomb = null;
     m.state=0;
     m.flyEffect = null;
    } 
     }
   }
   
  }
  else if (m.state == 2) {
   // Step 0 plays animation 1 and, on finishing, fires exactly once with an attack id of 50 plus a
   // variant.
   if (m.stepIndex == 0) {
    m.setAnimation(1);
    if (m.sprite.isFinished()) {
     m.setAnimation(2);
    m.stepIndex = 1;
    // At bonus 2 or more, a player within range gets a variant from randomBetween(7, 9).
    // Otherwise, with bonus above 1, a draw below 20*bonus picks a variant between lowest and 9;
    // for example, bonus 3 gives a draw below 60 and lowest 5.
    if (!m.isOutOfRange(player.posX, player.posY, m.spriteWidth, m.spriteHeight) && bonus >=2 ) {
     spawnAttack(m,50+MathUtil.randomBetween(7,9));
    }
    else if (MathUtil.randomInt(100)<20*bonus && bonus > 1) {
    int lowest = 6;
    if (bonus > 2) lowest = 5;
     spawnAttack(m,50+MathUtil.randomBetween(lowest,9));
    }
    else {
     // The fallback aims at the player. If the vertical centres are within half the sum of both
     // heights, it fires sideways: 2 when the monster's posX is larger, 3 otherwise. Else it fires
     // vertically: 0 when the monster's posY is larger, 1 otherwise.
     int direction = (int) 0;
     if (Math.abs(player.posY -player.spriteHeight/2 - (m.posY -m.spriteHeight /2))<=m.spriteHeight/2+player.spriteHeight/2) {
      if (m.posX > player.posX) {
       direction = 2;
      } else {
       direction = 3;
      }
     } else {
      if (m.posY > player.posY) {
       direction = 0;
      } else {
       direction = 1;
      }
     }
     spawnAttack(m, 50+direction);
    } 
   }
   }
   else if (m.stepIndex == 1) {
    // Waits until no drop has lifetime 50 or more, then plays animation 3 and returns to state 0
    // when it finishes.
    int liveCount = 0;
    int size = drops.size();
    for (int i = 0; i < size; i++) {
     if (( (Entity) drops.elementAt(i)).lifetime >= 50) {
      liveCount++;
     
     }
    }
    if ( liveCount == 0) {
      m.setAnimation(3);
      if (m.sprite.isFinished()) {
       m.setAnimation(0);
       m.state = 0;
      }
    }
   }
   
  }
  else if (m.state==5) {
   // Holds until the screen shake ends and no action is pending. Stage 0 spawns text half a frame
   // height above the monster and advances once layer 0 empties. Stage 1 spawns text at a fifth of
   // the frame height, then removes the monster and resets.
   if (!GameCanvas.shakeActive && !actionPending) {
    this.bossDefeated = true;
    if (m.stage == 0) {
     if (effectLayers==null) spawnDamageText(26,m.posX,m.posY - m.sprite.frameHeight() * 1 / 2, 2);
     if (effectLayers[-1 + 1].size() == 0) {
      m.stage = 1;
      effectLayers = null;
    }
   } else {   
    if (effectLayers==null) spawnDamageText(26,m.posX,m.posY-m.sprite.frameHeight() * 1 / 5, 3);
    if (effectLayers[-1 + 1].size() == 0) {
     removeMonster(m);
     actionPending = true; 
     reset();
    }
   }
   }
  }
}
 
 /**
  * Steps the bomb-throwing monster one frame. State 6 does nothing, state 5 plays a
  * facing-specific death animation with the two-round damage text, and state 3 plays the throw.
  * Other states chase the player, line up on a row or column, and choose between a bomb and a
  * state-2 attack.
  */
 private void updateEnemyAi(Monster mo) {
  int inLine;
  if (mo.state == 6) {
   return;
  }
  if (mo.state == 5) {
   actionPending = false;
   // Facings 0 to 3 map to death animations 14, 12, 13 and 15.
   if (mo.facing == 0) {
    mo.setAnimation(14);
   } else if (mo.facing == 1) {
    mo.setAnimation(12);
   } else if (mo.facing == 2) {
    mo.setAnimation(13);
   } else if (mo.facing == 3 ) {
    mo.setAnimation(15);
   }
   if (!GameCanvas.shakeActive && !actionPending) {
    this.bossDefeated = true;
    if (mo.stage == 0) {
     if (effectLayers==null) spawnDamageText(26, mo.posX, mo.posY - mo.sprite.frameHeight() * 1 / 2, 2);
     if (effectLayers[-1 + 1].size() == 0) {
      mo.stage = 1;
      effectLayers = null;
    }
   } else {   
    if (effectLayers==null) spawnDamageText(26, mo.posX, mo.posY-mo.sprite.frameHeight() * 1 / 5, 3);
    if (effectLayers[-1 + 1].size() == 0) {
     actionPending = true;
     reset();
    }
   }
   }
   return;
  }
  // When the throw animation finishes, an unthrown ordinary bomb is replaced by a collisionMap[1]
  // bomb, and any other unthrown kind is dropped with the flag set. A thrown bomb is added as an
  // effect only when stepIndex is 1 for the animFrames kind, or 2 for the ordinary kind.
  if (mo.state == 3) {
   mo.setAnimation(16);
   if (mo.sprite.isFinished()) {
    if (!activeBomb.thrown) {
     if (activeBomb.kind == collisionMap[(byte)0]) {
      activeBomb = new Bomb(this, mo);
      activeBomb.setType(collisionMap[1]);
      addEffect(this.activeBomb);
     } else {
      activeBomb = null;
      mo.setFlag(true);
     }
    }
    else if (activeBomb.kind == animFrames[ (byte)0]) {
      if (mo.stepIndex == 1) {
       addEffect(this.activeBomb);
      }
    } else if (activeBomb.kind == collisionMap[(byte)0]) {
      if (mo.stepIndex == 2) {
       addEffect(this.activeBomb);
      }
    }
     mo.stepIndex++;
   }
   return;
  }
  else if (mo.state==2) {
   if (mo.animSpeed != 0) {
    this.setCameraOffset(1, 4, 1);
   }
  }
   if (mo.health <= 0) {
    GameCanvas.setScreenShake(mo.posX - this.camera.getX(), mo.posY - this.camera.getY() - mo.sprite.frameHeight() / 2);
    mo.state = 5;
    effectLayers = null;
    actionPending = false;
    bossDefeated = false;
    player.setFlag(true);
    return;
   }
   // A cooldown above 5 forces animSpeed to attackDelay2, so the wait below is skipped and a
   // decision is made this tick.
   if (this.cooldown > 5) {
    this.cooldown = 0;
    mo.animSpeed = this.attackDelay2;
   }
   // Bomb kinds are chosen once by whether bonus is 0; collisionMap[0] is the same kind either
   // way.
   if (animFrames == null) {
    if (bonus == 0) {
     animFrames = new byte[]{ (byte)21};
     collisionMap = new byte[] { (byte)23,(byte)20};
    }
    else {
     animFrames = new byte[]{ (byte)43};
     collisionMap = new byte[] { (byte)23,(byte)42};
    }
    actionPending = false;
   }
   // Reassigned on every tick that reaches here, so below 300 health patternIndex is back at 2
   // each tick, and any in-range decision throws a bomb.
   if (mo.health < 300) {
    this.attackLimit= (byte)2;
    this.patternIndex = attackLimit;
   }
   if (mo.animSpeed < this.attackDelay2) {
    mo.animSpeed++;
    return;
   }
   boolean willAttack = false;
   inLine = 0;
   // In range, a bomb needs patternIndex at attackLimit, and a draw above 70 picks a random
   // animFrames kind instead of the ordinary one. Out of range, after at least one lined-up
   // attack, a draw below 10 throws an ordinary bomb.
   if (!mo.isOutOfRange(this.player.posX, this.player.posY - this.player.spriteHeight/2, mo.hitboxWidth, mo.hitboxHeight) ) {
    if (this.patternIndex >= this.attackLimit) {
     willAttack = true;
     this.activeBomb = new Bomb(this, mo);
     if (MathUtil.randomInt(100) > 70) {
      this.activeBomb.setType(this.animFrames[MathUtil.randomInt(this.animFrames.length)]);
     } else {
      this.activeBomb.setType(this.collisionMap[ (byte)0]);
     }
    }
   } else if (this.patternIndex > 0 && MathUtil.randomInt(100) < 10)
   {
    willAttack = true;
    this.activeBomb = new Bomb(this, mo);
    this.activeBomb.setType(this.collisionMap[ (byte)0]);
   }
   
   // A throw resets the pattern, sets animSpeed to 15 and starts state 3 at step 0.
   if (willAttack) {
    patternIndex=0;
    mo.animSpeed = 15;
    mo.stepIndex = 0;
    mo.setState(3);
   }
   else {  
    // Horizontal alignment sets facing 2 or 3 by which side the player is on. Vertical alignment
    // sets 0 or 1 and, being checked second, wins when both hold.
    if (Math.abs(this.player.posX - mo.posX) < mo.hitboxWidth &&
    Math.abs(this.player.posY - this.player.spriteHeight/2 - (mo.posY - mo.spriteHeight /2))
    < mo.spriteHeight/2 + this.player.spriteHeight/2+2) {
     if (mo.posX - this.player.posX <= 0) {
      mo.facing = 3;
     } else if (mo.posX - this.player.posX > 0) {
      mo.facing = 2;
     }
     inLine = (byte)1;
    }
    if (Math.abs(this.player.posY - mo.posY) < mo.hitboxHeight &&
    Math.abs(this.player.posX - mo.posX) < mo.spriteWidth / 2 + this.player.spriteWidth / 2) {
     if (mo.posY - this.player.posY <= 0) {
      mo.facing = 1;
     } else if (mo.posY - this.player.posY > 0) {
      mo.facing = 0;
     }
     inLine = (byte)1;
   }
   // Any alignment starts a state-2 attack and counts toward the bomb pattern; attackRange doubles
   // as an idle counter and is cleared here.
   if (inLine != 0) {
    mo.setState(2);
    mo.animSpeed = 0;
    mo.attackRange = 0;
    patternIndex++;
   }
   else {
    // attackRange counts idle ticks: from 0 it passes 5 after six ticks. From then on, every tick
    // takes a chase step until an alignment clears it.
    if (mo.attackRange > 5) {
     byte current = (byte)mo.facing;
     byte newFacing = current;
     mo.animSpeed = this.attackDelay2;
     if (mo.state != 1) {
      mo.setState(1);
     }
     // step towards the player where the tile ahead is walkable
     if (mo.posX - this.player.posX <= - mo.spriteWidth / 2) {
      if (this.isWalkable(mo.posX + (mo.rangeX + mo.spriteWidth / 2), mo.posY)) {
       byte right = (byte)3;
       newFacing = (byte)right;
      }
     } else if (mo.posX - this.player.posX > mo.spriteWidth / 2) {
      if (this.isWalkable(mo.posX - (mo.rangeX + mo.spriteWidth / 2), mo.posY)) {
       byte left = (byte)2;
       newFacing = (byte)left;
      }
     } else if (mo.posY - this.player.posY <= - mo.spriteHeight / 2) {
      if (this.isWalkable(mo.posX, mo.posY + mo.rangeY + mo.spriteHeight / 2)) {
       byte down = (byte)1;
       newFacing = (byte)down;
      }
     } else if (mo.posY - this.player.posY > mo.spriteHeight / 2) {
      if (this.isWalkable(mo.posX, mo.posY - mo.spriteHeight / 2 - mo.rangeY)) {
       byte up = (byte)0;
       newFacing = (byte)up;
      }
     } else {
      mo.setFlag(false);
     }
    byte facing = (byte)newFacing;
    mo.facing = (byte)facing;
   } else {
     ++mo.attackRange;
   }
  }
 }
 }
 


 /**
  * While not paused, mode 2 calls readSaveData and mode 1 calls enterState, each adding one to
  * timer. Mode 1 holds timer while it is at least 9 and below 10.
  */
 public void paintQuote(Graphics graphics) {
  if ( !BeginMidlet.paused) {
   switch ( this.gameMode) {
    case 2:
     this.readSaveData();
     timer++;
     break;
    case 1:
     this.enterState();
     if ( timer >= 9 && timer < 10) break;
     timer++;
     // fallthrough
    default:
     break;
   }
  }
  // Text and attribution alternate, so entry alertLevel*2 is drawn as wrapped text and
  // alertLevel*2+1 right-aligned below it; the first of the 12 pairs is picked at random.
  if ( labels == null) {
   labels = new String[] { "战争会造就英雄豪杰，会荡涤一切污泥浊水", "——巴顿", "勇气和毅力就是魔力护身符, 在它面前, 困难会消失, 一切障碍会无影无踪.",  "——约翰•昆西•亚当斯",
    "英雄不仅比普通人有勇气，而且能把五分种勇气无限期地延长"  , "——爱默生",
   "每个英雄的背后都隐藏着一段悲剧", "——费兹杰罗", 
   "虽然是英雄，也不免瑕疵" , "——拉劳士福古", 
   "有勇气承担命运这才是英雄好汉"  , "——赫塞", 
   "英雄就是对任何事都全力以赴，自始至终，心无旁骛的人"  , "——波特莱尔",
   "志不强者智不达" , "—— 墨翟", 
   "雄心壮志是茫茫黑夜中的北斗星", "——佚名",
   "英雄就是这样一个人，他在决定性关头做了为人类社会的利益所需要的事","——伏契克", 
   "英雄就是对任何做他能做的事，而平常人就做不到这一点", "——罗曼•罗兰", 
   "英雄就是对任何事都全力以赴，自始至终，心无旁鹜的人", "——波特莱尔" };
   alertLevel = ( byte) (MathUtil.randomInt(labels.length / 2));
  }
  MathUtil.drawWrappedText(labels[alertLevel * 2], 20, GameCanvas.screenHeight / 2 - 30, GameCanvas.screenWidth - 40, 20, 16777215);
  Assets.drawText(labels[alertLevel * 2 + 1], GameCanvas.screenWidth - 10, GameCanvas.screenHeight/2-30+MathUtil.lineSpacing*(GameCanvas.fontHeight+1)+2, 24, 16777215, 2000);
  // At timer 12 the next pair is chosen cyclically, caches are cleared, timer is pinned back to 11
  // and step is set to 1.
  if ( timer >= 12) {
   if ( labels != null) {
    alertLevel = ( byte) ((1 + alertLevel) % (labels.length / 2));
   }
   Monster.enemyDb = null;
   MathUtil.clearCache();
   timer=11;
   step = 1;
  }
  Assets.drawImage(183, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 10, 33);
  // Bar and line widths grow 10 pixels per timer unit, and the percentage shown is timer*9+1, so
  // timer 11 shows 100%.
  Assets.drawBar( (byte)1,  GameCanvas.screenWidth / 2 - 55, GameCanvas.screenHeight-18, timer*10, 2, true, 20, 5497087, 2000);
  Assets.drawLine( GameCanvas.screenWidth / 2-55, GameCanvas.screenHeight-18, GameCanvas.screenWidth / 2-55+timer*10, GameCanvas.screenHeight - 18, 20, 1934065, 2000);
  MathUtil.drawString(0, ""+(timer*9+1)+"%", GameCanvas.screenWidth / 2+10, GameCanvas.screenHeight - 30, 2000);
  
 }

 

 
 
 
 
}

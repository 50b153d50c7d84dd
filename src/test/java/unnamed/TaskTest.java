package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The elder's marker shows, his script gives task 1 (addMission, setMissionLabel with a
 * kill goal, setMissionScript), the task page lists it with its progress, wolf kills advance it and
 * the finish script of /npc/npc_finish.s pays and closes it. Item goals advance on pickups.
 */
public class TaskTest {
	@Test
	public void killTaskFromTheElderToItsFinishScript() throws Exception {
		TalkTest.newGame();
		// the wolves run as in play (frozen from the start, a killed wolf got up again)
		GameWorld.controlEnabled = true;
		final Item elder = (Item) GameWorld.getById(1, GameWorld.npcList);
		// setMissionNpc in m1.s: the marker shows before the task is taken
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return elder.alertSprite != null;
			}
		}, 10000);

		TalkTest.walkIntoElder();
		TalkTest.waitForOptions();
		Game.hold(Game.FIRE, 500);
		TalkTest.closeBox();
		Task task = GameWorld.findTask(1);
		assertEquals("除掉野狼", task.title);
		assertEquals("村长", task.target);
		assertEquals("wolf", task.finishScript);
		assertEquals(1, task.targetGoalCount);
		assertEquals(1, task.targetIds[0][0]);
		assertEquals(2, task.targetRequired[0]);
		// walking takes up gold and the quest items a task needs (the token's id is a goal of
		// task 1) but not a potion under his feet, while the token lies further on
		Item2 potion = Item2.create(Item2.GOODS, 1, 0);
		potion.setPosition(GameWorld.player.posX, GameWorld.player.posY);
		GameWorld.addGroundItem(potion);
		Item2 token = Item2.create(Item2.EVENT, 1, 0);
		token.setPosition(GameWorld.player.posX + 100, GameWorld.player.posY);
		GameWorld.addGroundItem(token);
		Game.hold(Game.DOWN, 300);
		assertTrue(GameWorld.groundItems.contains(potion));
		GameCanvas.mapScene.removeGroundItem(potion);
		GameCanvas.mapScene.removeGroundItem(token);
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return elder.alertSprite.getAction() == 1;
			}
		}, 10000);

		// key 0 opens the bag; fire on the task book shows the task page, fire again the details
		Game.hold(48, 500);
		assertTrue(Game.top() instanceof GameMenu);
		Game.hold(Game.FIRE, 500);
		assertEquals(10, GameMenu.mode);
		assertEquals("除掉野狼", GameCanvas.noteScene.noteTitles.elementAt(0));
		Game.hold(Game.FIRE, 500);
		Field text = GameMenu.class.getDeclaredField("taskText");
		text.setAccessible(true);
		assertEquals("消灭村外的野狼0/2只。", text.get(GameCanvas.noteScene));
		TalkTest.step(Game.SOFT_RIGHT, new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.top() instanceof GameWorld;
			}
		});

		// the two wolves die through their own health
		int money = Item2.goldInBag;
		for (int i = GameWorld.enemies.size() - 1; i >= 0; i--) {
			final Monster monster = (Monster) GameWorld.enemies.elementAt(i);
			if (monster.id == 1) {
				monster.addHealth(-monster.maxHealth);
				Game.waitFor(new Game.Condition() {
					public boolean holds() {
						// gone from the list, or the finish script's words stop the world first
						return !GameWorld.enemies.contains(monster) || DialogScene.visible;
					}
				}, 10000);
				// a fallen wolf counts on each frame it stays listed, so one may already finish the goal
				if (GameWorld.findTask(1) != null && GameWorld.findTask(1).targetProgress != null && !DialogScene.visible) {
					assertEquals(1, GameWorld.findTask(1).targetProgress[0]);
				}
			}
		}
		// the finish script "wolf" says its text, pays 100 and closes the task
		Game.waitFor(TalkTest.TALKING, 10000);
		TalkTest.closeBox();
		assertEquals(money + 100, Item2.goldInBag);
		assertNull(GameWorld.findTask(1));
		assertTrue(GameWorld.finishedTasks.contains(new Integer(1)));
		assertNull(elder.alertSprite);
	}

	@Test
	public void itemGoalAdvancesOnPickups() throws Exception {
		TalkTest.newGame();
		Renderer.loadScript("/scripttest/w2task.s", GameCanvas.mapScene).call("main");
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return GameWorld.findTask(9) != null;
			}
		}, 10000);
		final Task task = GameWorld.findTask(9);
		assertEquals(2, task.itemRequired[0]);
		assertEquals(0, task.itemProgress[0]);
		// its second goal, one of quest item 2, counts as met: the task ends on the tokens alone
		task.itemProgress[1] = 1;
		int money = Item2.goldInBag;
		for (int i = 1; i <= 2; i++) {
			// the elder's token (quest item 1) at the hero's feet; fire picks it up
			Item2 token = Item2.create(Item2.EVENT, 1, 0);
			token.setPosition(GameWorld.player.posX, GameWorld.player.posY);
			GameWorld.addGroundItem(token);
			final int picked = i;
			TalkTest.step(Game.FIRE, new Game.Condition() {
				public boolean holds() {
					return task.itemProgress[0] >= picked || GameWorld.findTask(9) == null;
				}
			});
			if (i == 1) {
				assertEquals(1, task.itemProgress[0]);
			}
		}
		// the finish script is a file of its own, run at "main"
		Game.waitFor(new Game.Condition() {
			public boolean holds() {
				return GameWorld.findTask(9) == null;
			}
		}, 10000);
		assertEquals(money + 7, Item2.goldInBag);
	}
}

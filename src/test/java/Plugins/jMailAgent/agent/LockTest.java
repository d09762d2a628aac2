package Plugins.jMailAgent.agent;

import static org.junit.Assert.*;

import org.junit.Test;

import Plugins.jMailAgent.config.Settings;

public class LockTest extends AgentHarness
{
	@Test
	public void lockCountsMessagesAndHashHeldUnlocks() throws Exception
	{
		Peer bob = new Peer("bob@mail.ru", "bob1", 1);
		login("alice@mail.ru", "alice1");
		Settings.putBoolean(31, true);
		press(jMailAgent.contactListScreen, jMailAgent.menuCommand);
		choose(jMailAgent.mainScreen, 0);
		assertTrue(LockScreen.isLocked());
		LockScreen lock = LockScreen.getInstance();
		lock.keyPressed('1');
		lock.keyReleased('1');
		assertTrue(LockScreen.isLocked());
		bob.send(0x1008, Peer.le(0), Peer.lps("alice@mail.ru"), Peer.lps("Ты тут?"), Peer.lps(" "));
		java.lang.reflect.Field count = LockScreen.class.getDeclaredField("messageCount");
		count.setAccessible(true);
		waitFor("message counted", () -> count.getInt(null) == 1);
		lock.keyPressed('#');
		waitFor("unlocked", () -> !LockScreen.isLocked() && current() == jMailAgent.contactListScreen);
		Settings.putBoolean(31, false);
		bob.close();
	}

	@Test
	public void backlightAfterKeyAndStarToggle() throws Exception
	{
		login("alice@mail.ru", "alice1");
		LightControl.timeoutMs = 300;
		jMailAgent.contactListScreen.keyPressed('2');
		assertEquals(255, JAgent.lightControl.getState());
		waitFor("light off", () -> JAgent.lightControl.getState() == 0);
		Settings.putBoolean(39, true);
		jMailAgent.contactListScreen.keyPressed('*');
		Thread.sleep(400);
		assertEquals("on until '*' again", 255, JAgent.lightControl.getState());
		jMailAgent.contactListScreen.keyPressed('*');
		assertEquals(0, JAgent.lightControl.getState());
		Settings.putBoolean(39, false);
	}

	@Test
	public void trafficIsShownAndKept() throws Exception
	{
		login("alice@mail.ru", "alice1");
		press(jMailAgent.contactListScreen, jMailAgent.menuCommand);
		choose(jMailAgent.mainScreen, 6);
		waitFor("traffic", () -> current() == jMailAgent.trafficScreen);
		assertTrue(hasItem(jMailAgent.trafficScreen, TrafficStats.sessionIn + " байт"));
		int in = TrafficStats.totalIn;
		String since = TrafficStats.startDate;
		TrafficStats.save();
		TrafficStats.totalIn = 0;
		TrafficStats.startDate = null;
		TrafficStats.load();
		assertEquals(in, TrafficStats.totalIn);
		assertEquals(since, TrafficStats.startDate);
	}

	@Test
	public void aboutShowsVersionAndPlatform() throws Exception
	{
		jMailAgent.showMainMenu();
		choose(jMailAgent.mainScreen, 7);
		waitFor("about", () -> current() == jMailAgent.aboutScreen);
		assertTrue(hasItem(jMailAgent.aboutScreen, "Версия 1.0.0"));
		assertTrue(hasItem(jMailAgent.aboutScreen, "Система: MIDP2"));
	}
}

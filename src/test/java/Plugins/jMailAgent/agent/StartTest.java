package Plugins.jMailAgent.agent;

import static org.junit.Assert.*;

import org.junit.Test;

import Plugins.jMailAgent.config.Settings;

public class StartTest extends AgentHarness
{
	@Test
	public void startShowsOfflineMainMenu()
	{
		assertTrue(hasItem(jMailAgent.mainScreen, "Подключиться"));
		assertTrue(hasItem(jMailAgent.mainScreen, "Контакт-лист"));
		assertTrue(hasItem(jMailAgent.mainScreen, "Выход"));
		assertEquals(7, jMailAgent.mainScreen.items.size());
		assertEquals("this host has no file API", Settings.FS_NONE, Settings.fileSystemType);
	}
}

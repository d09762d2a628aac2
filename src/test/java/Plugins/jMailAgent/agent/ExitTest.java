package Plugins.jMailAgent.agent;

import static org.junit.Assert.*;

import org.junit.Test;

import Plugins.jMailAgent.forms.RecordStorage;

public class ExitTest extends AgentHarness
{
	@Test
	public void exitSavesAndEnds() throws Exception
	{
		login("alice@mail.ru", "alice1");
		press(jMailAgent.contactListScreen, jMailAgent.menuCommand);
		choose(jMailAgent.mainScreen, 8);
		assertNull(JAgent.instance);
		assertFalse(MailSession.isOnline());
		assertEquals(2, new RecordStorage(jMailAgent.storagePrefix + "L").loadLines().length);
	}
}

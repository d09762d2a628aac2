/*
 * Lets the user keep several login/password accounts and pick one to make active. The constructor
 * loads the stored lines from the "Config2" record store and decodes each one with Codec. It then
 * shows either the account list, or an empty account form when nothing is stored yet. Form and
 * list commands edit the in-memory array of "login|password" strings. The array is encoded and
 * written back only when OK is chosen on the list. That same OK also stores the chosen account in
 * Settings and reconnects the mail session.
 */
package Plugins.jMailAgent.agent;

import Plugins.jMailAgent.forms.InputForm;
import Plugins.jMailAgent.forms.RecordStorage;
import Plugins.jMailAgent.forms.ResultListener;
import Plugins.jMailAgent.config.Settings;
import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Displayable;
import midlettocoreletlib.lcdui.Form;
import midlettocoreletlib.lcdui.TextField;

public class AccountsEditor implements CommandListener,ResultListener {
	Command cancelCommand=new Command("Отмена",Command.CANCEL,1);
	Command okCommand=new Command("OK",Command.OK,1);
	Command addCommand=new Command("Добавить",Command.ITEM,1);
	Command editCommand=new Command("Изменить",Command.ITEM,1);
	Command deleteCommand=new Command("Удалить",Command.ITEM,1);
	
	/**
	 * Created on first use and then reused; showAccountList clears and refills it each time.
	 */
	MessageCanvas accountList=null;
	Form accountForm=null;
	/**
	 * Set by the list's add and edit commands and read when the form's OK arrives, to choose
	 * between replacing the selected row and appending a new one.
	 */
	boolean editing=false;
	
	// each entry is "login|password"
	String[] accounts=null;
	/**
	 * Holds the editor that show() created, so it stays reachable while its screens are up; it is
	 * set back to null after an account is applied.
	 */
	static AccountsEditor instance=null;
	
	RecordStorage configStore;
	
	public AccountsEditor() {
		configStore=new RecordStorage("Config2");
		accounts=configStore.loadLines();
		if(accounts==null) {
			// No stored lines means there are no accounts, so the form opens with a sample login
			// and an empty password.
			showAccountForm("user@mail.ru",new String());
		} else {
			for(int i=0;i<accounts.length;i++) {
				// Stored lines are encoded; from here until saving, the array holds plain
				// "login|password" text.
				accounts[i]=new String(Codec.decode(accounts[i]));
			}
			showAccountList();
		}
	}
	
	public static void show() {
		instance=new AccountsEditor();
	}
	
	private void showAccountList() {
		if(accountList==null) {
			accountList=new MessageCanvas("Учетные записи",false);
			accountList.setCommandListener(this);
		}
		// Items are cleared before the rows are added again, so that calling this after each edit
		// does not duplicate rows.
		accountList.clearItems();
		accountList.addCommand(cancelCommand);
		accountList.setLeftCommand(okCommand);
		accountList.addCommand(addCommand);
		accountList.addCommand(editCommand);
		accountList.addCommand(deleteCommand);
		// Each row's id is its array index, which later lets getSelectedId() index straight into
		// accounts. Only the part before the first '|' is shown.
		for(int i=0;i<accounts.length;i++) {
			int pos=accounts[i].indexOf('|');
			accountList.addTextItem(accounts[i].substring(0,pos),i);
		}
		accountList.showDefault();
	}
	
	private void showAccountForm(String login,String password) {
		accountForm=new Form("Учетная запись");
		accountForm.append(new TextField("Пользователь",login,50,TextField.EMAILADDR));
		accountForm.append(new TextField("Пароль",password,50,TextField.PASSWORD));
		accountForm.setCommandListener(this);
		accountForm.addCommand(cancelCommand);
		accountForm.addCommand(okCommand);
		JAgent.display.setCurrent(accountForm);
	}

	public void commandAction(Command c, Displayable d) {
		if(d==accountForm) {
			if(c==cancelCommand) {
				// With no accounts yet, cancel does nothing and the form stays on screen, since an
				// empty list cannot be shown.
				if(accounts!=null && accounts.length>0) showAccountList();
			} else {
				int index=-1;
				if(accounts!=null) {
					index=accounts.length-1;
				}
				if(editing) {
					index=accountList.getSelectedId();
				} else {
					// For a new entry the slot is one past the current last index. For example,
					// with 2 accounts, index goes from 1 to 2 and the array grows to length 3.
					// With no accounts, it goes from -1 to 0.
					index++;
					if(accounts==null) {
						accounts=new String[1];
					} else {
						String[] newAccounts=new String[accounts.length+1];
						for(int i=0;i<accounts.length;i++) {
							newAccounts[i]=accounts[i];
						}
						accounts=newAccounts;
					}
				}
				// The two text fields are read back by their append order: 0 is the login, 1 is
				// the password.
				accounts[index]=((TextField)accountForm.get(0)).getString()+'|'+((TextField)accountForm.get(1)).getString();
				showAccountList();
			}
		} else {
			int pos;
			// The selected entry is read before the command is checked, so every list command
			// needs a selected row.
			String user=accounts[accountList.getSelectedId()];
			pos=user.indexOf('|');
			if(c==cancelCommand) {
				jMailAgent.showMainMenu();
			} else if(c==okCommand) {
				// The lock screen shows progress while the session is dropped, the data is saved
				// and reloaded, and the session is reconnected.
				JAgent.display.setCurrent(LockScreen.getInstance());
				LockScreen.getInstance().fullRepaint();
				LockScreen.setProgress(0);
				LockScreen.setMessage("Отключение");
				MailSession.disconnect();
				LockScreen.setProgress(10);
				LockScreen.setMessage("Сохранение");
				// The array is overwritten in place with the encoded form, so it no longer holds
				// plain text after this point; the editor is dropped at the end.
				for(int i=0;i<accounts.length;i++) {
					accounts[i]=Codec.encode(accounts[i].getBytes());
				}
				configStore.saveLines(accounts);
				LockScreen.setProgress(30);
				ContactManager.saveContacts();
				LockScreen.setProgress(70);
				LockScreen.setMessage("Загрузка");
				// The chosen account is kept encoded under setting 10, and its credentials are
				// loaded before the settings are saved and the contacts are reloaded.
				Settings.putString(10,Codec.encode(user.getBytes()));
				Stats.loadCredentials(user);
				Settings.saveSettings();
				LockScreen.setProgress(80);
				ContactManager.loadContacts();
				jMailAgent.showMainMenu();
				MailSession.connect();
				instance=null;
			} else if(c==addCommand) {
				editing=false;
				showAccountForm("user@mail.ru",new String());
			} else if(c==editCommand) {
				editing=true;
				showAccountForm(user.substring(0,pos),user.substring(pos+1));
			} else if(c==deleteCommand) {
				// Delete is offered only while more than one account remains, so at least one
				// account is always kept.
				if(accounts.length>1) {
					InputForm.show(0,JAgent.display,this,"Удаление","Вы действительно хотите удалить запись: "+user.substring(0,pos),InputForm.TYPE_OK_CANCEL);
				}
			}
		}
	}

	/**
	 * Any answer other than OK leaves the array as it was; the list is redrawn either way.
	 */
	public void onResult(int tag,int r,String data) {
		if(r==InputForm.RESULT_OK) {
			String[] newAccounts=new String[accounts.length-1];
			int row=accountList.getSelectedId();
			for(int i=0;i<newAccounts.length;i++) {
				// Entries after the removed row shift down by one. For example, deleting row 1 of
				// [a0,a1,a2] gives [a0,a2].
				if(i<row) newAccounts[i]=accounts[i]; else newAccounts[i]=accounts[i+1];
			}
			accounts=newAccounts;
		}
		showAccountList();
	}
}

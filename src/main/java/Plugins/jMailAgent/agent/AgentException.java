package Plugins.jMailAgent.agent;

public class AgentException extends Exception
{
  int code;
  int detail;
  
  public AgentException(int code, int detail)
  {
    this.code = code;
    this.detail = detail;
  }
  
  // Disconnects and tells the user what failed.
  public static void report(AgentException e)
  {
    String text;
    switch (e.code)
    {
    case 111: text = "Неверный логин или пароль"; break;
    case 120: text = "Ошибка ввода-вывода"; break;
    case 122: text = "Нет подключения"; break;
    case 123: text = "Сервер не найден"; break;
    case 124: text = "Неверный ответ сервера"; break;
    case 125: text = "Неверный адрес сервера"; break;
    default: text = "Ошибка";
    }
    MailSession.disconnect();
    jMailAgent.showMainMenu();
    jMailAgent.showAlert("Ошибка", text + " (" + e.code + "/" + e.detail + ")");
  }
}

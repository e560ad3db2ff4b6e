import javax.microedition.lcdui.Form;

/**
 * Page text and error messages are appended as items.
 */
public final class GameScreen extends Form
{

	public GameScreen()
	{
		super("Game");
	}

	/**
	 * Показать код ошибки
	 * 
	 * @param code
	 *            код ошибки
	 */
	public final void showError(byte code)
	{
		// Each call adds a new item.
		append("Error " + code);
	}

}

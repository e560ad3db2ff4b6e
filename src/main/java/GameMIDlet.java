/*
 * Starts the game once: shows a GameScreen and, if the JAD sets Game-Gateway, switches
 * HttpFetcher's static mode and gateway. It then fetches Game-Url on a new thread and appends the
 * body, decoded with the fetcher's encoding, to the screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet implements Runnable
{

	public GameScreen					screen;

	protected final void startApp()
	{
		// MIDP вызывает startApp снова после паузы
		if (screen != null)
			return;
		screen = new GameScreen();
		Display.getDisplay(this).setCurrent(screen);
		String gateway = getAppProperty("Game-Gateway");
		if (gateway != null)
		{
			// These fields are static, so every fetcher created after this uses the gateway.
			HttpFetcher.mode = 1;
			HttpFetcher.gateway = gateway;
		}
		// Сеть - не в потоке интерфейса
		new Thread(this).start();
	}

	protected final void pauseApp()
	{
	}

	protected final void destroyApp(boolean unconditional)
	{
	}

	/**
	 * Загрузить страницу Game-Url и показать её
	 */
	public final void run()
	{
		HttpFetcher fetcher = new HttpFetcher(screen);
		fetcher.request("GET", getAppProperty("Game-Url"));
		if (fetcher.body != null)
		{
			try
			{
				screen.append(new String(fetcher.body, fetcher.encoding));
			}
			catch (Exception e)
			{
				HttpFetcher.logError(e);
			}
		}
	}

}

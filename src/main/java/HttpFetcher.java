import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher implements Runnable
{

	public GameScreen					listener;

	public OutputStream					output;
	public InputStream					input;

	public HttpConnection				connection;

	public String						redirectUrl = null;
	public boolean						redirected = false;

	/* 1 - запрос через прокси-шлюз */
	public static byte 					mode = 0;
	/* Адрес прокси-шлюза */
	public static String 				gateway = "10.0.0.172:80";

	/* Текущий адрес */
	public String 						url;
	/* Кодировка по умолчанию */
	public String 						encoding;
	/* Текущий метод */
	public String 						method;

	/* Длина содержимого */
	public int							contentLength;
	/* Байт буфера */
	public int 							bufferSize;
	/* Буфер */
	public byte[]						body;

	/* Состояние операции */
	public static byte					state;
	/* Переданная фраза, если был POST */
	public String 						postText 				= null;
	public byte[] 						postBytes 				= null;
	/* Разрешена ли попытка повторного запроса */
	public boolean 						retryAllowed 			= true;

	public HttpFetcher(GameScreen screen)
	{
		encoding = "utf-8";
		bufferSize = 50 * 1024;
		// state is static, so every instance shares it. cancel() on one fetcher also stops the
		// others.
		state = -1;
		listener = screen;
	}

	/**
	 * Выполнить операцию с сетью
	 * 
	 * @param method
	 *            POST или GET
	 * @param url
	 *            адрес
	 */
	public final void request(String method, String url)
	{
		this.url = url;
		// Переводим в верхний регистр на всякий случай
		this.method = method.toUpperCase();
		state = -1;
		retryAllowed = true;
		// The request runs on the caller's thread. It is not started as a separate thread.
		run();
	}

	/**
	 * Принудительное завершение операции с сетью
	 */
	public final static void cancel()
	{
		state = 0;
	}

	/**
	 * Обработка ошибок
	 * 
	 * @param e
	 *            исключение
	 */
	public static final void logError(Exception e)
	{
		System.err.println(e.toString());
	}

	/**
	 * Выполнить операцию с сетью
	 */
	public final void run()
	{
		try
		{
			// In mode 1 the request goes to the gateway address with only the path of the URL.
			// The real host is carried separately in X-Online-Host.
			if (mode == 1) 
				connection = (HttpConnection) Connector.open("http://" + gateway + "/" + extractPath(url), Connector.READ_WRITE, true);
			else connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
			if (mode == 1) {
				connection.setRequestProperty("X-Online-Host", extractHost(url));
	        	connection.setRequestProperty("Accept", "*/*");
			}
			
			// Если метод POST
			if ("POST".equals(method))
			{
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				byte[] postData = postText.getBytes(encoding);
				connection.setRequestProperty("Content-Length",
						Integer.toString(postData.length));
				output = connection.openOutputStream();
				output.write(postData);
				output.close();
				output = null;
			}
			else if ("POSTBYTES".equals(method))
			{
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type",
						"application/octet-stream");
				output = connection.openOutputStream();
				output.write(postBytes);
				output.close();
				output = null;
			}

			int responseCode;
			if ((responseCode = connection.getResponseCode()) != HttpConnection.HTTP_OK)
			{
				if (responseCode == HttpConnection.HTTP_MOVED_TEMP)
				{
					redirectUrl = connection.getHeaderField("Location");
					connection.close();
					redirected = true;
				}
				else
				{
					connection.close();
					fail((byte) 13);
					return;
				}
			}
		}
		catch (Exception e)
		{
		    // Если исключение, попытаемся повторить
			e.printStackTrace();
			try
			{
				if (connection != null)
				{
					connection.close();
				}
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
			// Only one retry is made for each request(). The retry turns retryAllowed off, so a
			// second failure reports error 10.
			if (retryAllowed)
			{
				retryAllowed = false;
				run();
			}
			else
				fail((byte) 10);
			logError(e);
			return;
		}
		
		// Если переадресован - переотправить запрос с новым адресом
		if (redirected)
		{
			redirected = false;
			// request() upper-cases "get" and resets state and retryAllowed, so each hop of a
			// redirect gets its own retry.
			request("get", redirectUrl);
			return;
		}

		// запрос прошел успешно
		try
		{
			input = connection.openInputStream();
			// getLength() returns -1 when the length is unknown, so such a response passes this
			// size check and is read in full.
			contentLength = (int) connection.getLength();
			
			// Слишком большой ответ - что-то пошло не так
			if (contentLength > 10 * 1024)
			{
				fail((byte) 11);
			}
			else
			{
				readBody(input);
			}
			input.close();
			input = null;
		}
		catch (Exception e)
		{
			fail((byte) 11);
			try
			{
				if (input != null)
					input.close();
				connection.close();
			}
			catch (IOException ioe)
			{
			}
			return;
		}

		try
		{
			connection.close();
		}
		catch (Exception e)
		{
			fail((byte) 12);
			return;
		}
	}

	/**
	 * Загрузить данные в буфер
	 * 
	 * @param in
	 *            поток ввода данных
	 */
	private void readBody(InputStream in)
	{
		int result = 0;
		try
		{
			byte[] buffer = new byte[bufferSize];
			body = new byte[0];
			// Reading ends when read() returns -1 or 0. After that, body holds every chunk
			// received.
			while ((result = in.read(buffer)) > 0)
			{
				// Операция приостановлена - ждём продолжения
				if (state == 2)
				{
					// While state is 2 the thread polls every 100 ms. Setting any other state
					// resumes it, and 0 stops it.
					while (state == 2)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (Exception e)
						{
						}
					}
				}
				// Операция принудительно завершена
				if (state == 0)
				{
					return;
				}
				
				// body is reallocated for every chunk, so each read copies everything received so
				// far.
				int bodyLength = body.length;
				byte[] bigBuffer = new byte[bodyLength + result];

				System.arraycopy(body, 0, bigBuffer, 0, bodyLength);
				System.arraycopy(buffer, 0, bigBuffer, bodyLength, result);

				body = bigBuffer;
			}
		}
		catch (Exception e)
		{
			fail((byte) 11);
		}
	}
	
	private static String extractPath(String url) {
		int slash = url.indexOf("/", url.indexOf("//") + 2);
		return slash < 0 ? "" : url.substring(slash + 1);
	}
	
	private static String extractHost(String url) {
		int start = url.indexOf("//") + 2, slash = url.indexOf("/", start);
		return url.substring(start, slash < 0 ? url.length() : slash);
	}

	/**
	 * Отправить сообщение об ошибке
	 * 
	 * @param code
	 *            код ошибки
	 */
	private void fail(byte code)
	{
		// Setting state to 0 also makes a concurrent readBody loop return at its next chunk.
		cancel();
		// Сообщаем об ошибке
		listener.showError(code);
	}

}

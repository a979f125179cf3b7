package com.gp.CleverbotWebAPI;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the chat servers. A message goes out as GET <base>getreply?input=...&cs=... on a
 * background thread, and the JSON answer {"output", "cs", "emotion", "reaction"} comes back to
 * the listener on the main thread, with a null message when the request fails.
 */
public class CleverbotClientAPI
{
	/**
	 * The system property that lists the servers' base URLs, comma-separated, each ending in "/".
	 */
	public static final String SERVERS_PROPERTY = "cleverbot.servers";

	CleverbotClientAPIListenter listener;

	String[] servers;

	int serverIndex = 0;

	String sessionid = "";

	Handler handler = new Handler(Looper.getMainLooper());

	public CleverbotClientAPI(CleverbotClientAPIListenter listener)
	{
		this.listener = listener;
		servers = System.getProperty(SERVERS_PROPERTY, "").split(",");
	}

	public void sendMessage(final String message)
	{
		final String url = servers[serverIndex].trim();
		final String cs = sessionid;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				JSONObject reply = null;
				try
				{
					HttpURLConnection connection = (HttpURLConnection)new URL(url + "getreply?input=" + URLEncoder.encode(message, "UTF-8")
							+ "&cs=" + URLEncoder.encode(cs, "UTF-8")).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(30000);
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						InputStream in = connection.getInputStream();
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						for (int n; (n = in.read(buffer)) > 0; )
						{
							body.write(buffer, 0, n);
						}
						in.close();
						reply = new JSONObject(body.toString("UTF-8"));
						// A body without an output throws here, and counts as a failed request.
						reply.getString("output");
					}
					connection.disconnect();
				}
				catch (Exception e)
				{
					reply = null;
				}
				final JSONObject answer = reply;
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (answer == null)
						{
							listener.CleverbotResponse(CleverbotClientAPI.this, null, null, null);
							return;
						}
						sessionid = answer.optString("cs", sessionid);
						listener.CleverbotResponse(CleverbotClientAPI.this, answer.optString("output"),
								answer.optString("reaction", null), answer.optString("emotion", null));
					}
				});
			}
		}).start();
	}

	/**
	 * Moves to the next server in the list, after the last back to the first.
	 */
	public void switchServer()
	{
		serverIndex = (serverIndex + 1) % servers.length;
	}

	public String getSessionid()
	{
		return sessionid;
	}

	public interface CleverbotClientAPIListenter
	{
		public void CleverbotResponse(CleverbotClientAPI sender, String message, String reaction, String emotion);
	}
}

/*
 * Stand-in for the chat service that the app talks to, which can't be had here. It serves the
 * wire format that CleverbotClientAPI speaks, GET /getreply?input=...&cs=..., answered by JSON
 * {"output", "cs", "emotion", "reaction"}, on a free loopback port.
 *
 * Its replies come from what its users said: a line that the server once said and a user
 * answered is answered with that user's words; any other line gets the user's own words turned
 * back. Each session is kept under its cs. The emotion (of the reply) and the reaction (to the
 * input) are names of the app's avatar faces, picked from the words of the text.
 */
package chatserver;

import com.melbezo.cleverbot.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChatServer implements HttpHandler
{
	private static final String[][] CUES = {{"hello", "nice_hello"}, {"hi", "nice_hello"}, {"bye", "nice_goodbye"},
			{"goodbye", "nice_goodbye"}, {"haha", "giggling"}, {"lol", "giggling"}, {"sorry", "apologetic"},
			{"thanks", "appreciation"}, {"yes", "agreement"}, {"no", "disagreement"}};

	private static final String[][] SWAPS = {{"i", "you"}, {"me", "you"}, {"my", "your"}, {"am", "are"},
			{"you", "I"}, {"your", "my"}, {"are", "am"}, {"mine", "yours"}, {"yours", "mine"}};

	private final HttpServer server;

	private final Set<String> emotions = new HashSet<String>();

	/** What users answered to each line the server said, by the line's plain form. */
	private final Map<String, String> learned = new HashMap<String, String>();

	/** The server's last line in each session, by cs. */
	private final Map<String, String> sessions = new HashMap<String, String>();

	public ChatServer() throws IOException
	{
		for (Field field : R.drawable.class.getFields())
		{
			if (field.getName().startsWith("avatar_") && !field.getName().startsWith("avatar_h_"))
			{
				emotions.add(field.getName().substring(7).replaceAll("_[fg]$", ""));
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/getreply", this);
		server.start();
	}

	/** The base URL to give the client, ending in "/". */
	public String getBaseUrl()
	{
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
	}

	public void stop()
	{
		server.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String input = query.containsKey("input") ? query.get("input").trim() : "";
		String cs = query.get("cs");
		if (cs == null || !sessions.containsKey(cs))
		{
			cs = Integer.toString(sessions.size() + 1);
			sessions.put(cs, null);
		}
		String output = learned.get(plain(input));
		if (output == null)
		{
			output = reflect(input);
		}
		String previous = sessions.get(cs);
		if (previous != null && !input.isEmpty())
		{
			learned.put(plain(previous), input);
		}
		sessions.put(cs, output);

		JSONObject reply = new JSONObject();
		try
		{
			reply.put("output", output).put("cs", cs).put("emotion", emotionOf(output)).put("reaction", emotionOf(input));
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
		byte[] body = reply.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String plain(String text)
	{
		return text.toLowerCase().replaceAll("[^a-z0-9' ]", " ").trim().replaceAll(" +", " ");
	}

	/** The user's words turned back: "I like my cat." gives "You like your cat?". */
	private static String reflect(String input)
	{
		if (plain(input).isEmpty())
		{
			return "Say something.";
		}
		StringBuilder result = new StringBuilder();
		for (String word : plain(input).split(" "))
		{
			String swapped = word;
			for (String[] swap : SWAPS)
			{
				if (swap[0].equals(word))
				{
					swapped = swap[1];
					break;
				}
			}
			result.append(result.length() == 0 ? "" : " ").append(swapped);
		}
		return Character.toUpperCase(result.charAt(0)) + result.substring(1) + "?";
	}

	/** A face named by a word (or two) of the text, else by a cue word, else by its last mark. */
	private String emotionOf(String text)
	{
		String[] words = plain(text).split(" ");
		for (int i = 0; i < words.length; i++)
		{
			if (i + 1 < words.length && emotions.contains(words[i] + "_" + words[i + 1]))
			{
				return words[i] + "_" + words[i + 1];
			}
			if (emotions.contains(words[i]))
			{
				return words[i];
			}
		}
		for (String word : words)
		{
			for (String[] cue : CUES)
			{
				if (cue[0].equals(word))
				{
					return cue[1];
				}
			}
		}
		return text.endsWith("?") ? "questioning" : text.endsWith("!") ? "excited" : "thoughtful";
	}
}

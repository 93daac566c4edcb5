// Stand-in for the app's REST server and for the QR image service, neither of which can be reached
// from here: a small HTTP server on this machine with its state in memory. It answers every
// ApiInterface endpoint the app calls as {"status": "success" | "failure", "response": ...}, the
// way RootParser reads it; on a failure the response is the text the app shows.
package stub;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class GridServer {

	private static final Gson GSON = new Gson();
	private static final String CODE_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
	/** Grid cells are a thousandth of a degree on each side. */
	private static final int CELLS_PER_DEGREE = 1000;

	private final HttpServer server;
	private final String baseUrl;
	private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
	/** user id -> grid type -> grid_code, title, country_code */
	private final Map<String, Map<String, Map<String, String>>> grids = new HashMap<>();
	/** conversation id -> its messages, each with both users' ids */
	private final Map<String, List<Map<String, String>>> conversations = new LinkedHashMap<>();
	private final List<Map<String, String>> places = new ArrayList<>();
	private final Map<String, byte[]> images = new ConcurrentHashMap<>();
	private int nextId = 1;

	private GridServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on the port (0: any free one). */
	public static GridServer start(int port) throws IOException {
		return new GridServer(port);
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getQrUrl() {
		return baseUrl + "v1/create-qr-code/";
	}

	public void stop() {
		server.stop(0);
	}

	/** Makes a user as sign-up would, for a test or the start command; returns its id. */
	public synchronized String addUser(String mobile, String password, String firstName, String lastName) {
		Map<String, String> p = new HashMap<>();
		p.put("mobile_num", mobile);
		p.put("password", password);
		p.put("first_name", firstName);
		p.put("last_name", lastName);
		return ((Map<?, ?>) signUp(p)).get("user_id").toString();
	}

	public synchronized Map<String, String> user(String id) {
		return users.get(id);
	}

	// --- HTTP ---

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		try {
			if (path.startsWith("/v1/create-qr-code")) {
				Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
				send(exchange, 200, "image/png", qrPng(query.get("data"), query.get("size")));
				return;
			}
			if (path.startsWith("/images/")) {
				byte[] image = images.get(path.substring("/images/".length()));
				send(exchange, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
				return;
			}
			Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
			byte[] image = null;
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				image = parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params);
			} else {
				params.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
			}
			Object response;
			boolean ok = true;
			try {
				synchronized (this) {
					response = route(path.substring(1), params, image);
				}
			} catch (Failure f) {
				ok = false;
				response = f.getMessage();
			}
			Map<String, Object> answer = new LinkedHashMap<>();
			answer.put("status", ok ? "success" : "failure");
			answer.put("response", response);
			send(exchange, 200, "application/json", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException | WriterException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new HashMap<>();
		if (query == null || query.isEmpty())
			return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	/** Text parts go into params; the part named "image" is returned. */
	private static byte[] parseMultipart(byte[] body, String boundary, Map<String, String> params) {
		byte[] image = null;
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + boundary)) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0)
				continue;
			String headers = part.substring(0, split);
			String content = part.substring(split + 4, part.length() - 2);
			int nameAt = headers.indexOf("name=\"");
			String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
			if (headers.contains("filename="))
				image = content.getBytes(StandardCharsets.ISO_8859_1);
			else
				params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return image;
	}

	private static class Failure extends RuntimeException {
		Failure(String message) {
			super(message);
		}
	}

	private Object route(String endpoint, Map<String, String> p, byte[] image) {
		switch (endpoint) {
			case "user/userSignup":
				return signUp(p);
			case "user/userSignin":
				return signIn(p);
			case "user/ForgotPassword":
				return forgotPassword(p);
			case "user/getGridCode":
				return gridCodes(p);
			case "user/AddGridCode":
				return addGridCode(p);
			case "user/UpdateGridCodeTitle":
				return updateTitle(p);
			case "user/searchByGridCodes":
				return search(p);
			case "user/GetContactslist":
				return contacts(p);
			case "PrivateMessages/AddPrivateMessage":
				return addMessage(p, image);
			case "PrivateMessages/Conversation":
				return conversation(p);
			case "PrivateMessages/GetConversationslist":
				return conversationList(p);
			case "PrivateMessages/GetAllPlaces":
				return placesOf(auth(p, "id"), null);
			case "PrivateMessages/GetReceivingPlaces":
				return placesOf(auth(p, "id"), "receiver");
			case "User/GetGridCodeHistory":
				return favourites(auth(p, "user_id"));
			case "PrivateMessages/Markfavourite":
				return markFavourite(p);
			default:
				throw new Failure("Unknown request " + endpoint);
		}
	}

	// --- users ---

	private static String required(Map<String, String> p, String key) {
		String value = p.get(key);
		if (value == null || value.trim().isEmpty())
			throw new Failure("Please enter " + key.replace('_', ' ') + ".");
		return value.trim();
	}

	private Map<String, String> byMobile(String mobile) {
		for (Map<String, String> user : users.values())
			if (user.get("mobile_num").equals(mobile))
				return user;
		return null;
	}

	/** The user named by p[idKey]; an access_token that is sent must be that user's. */
	private Map<String, String> auth(Map<String, String> p, String idKey) {
		Map<String, String> user = users.get(p.get(idKey));
		if (user == null)
			throw new Failure("Unknown user.");
		if (p.containsKey("access_token") && !user.get("access_token").equals(p.get("access_token")))
			throw new Failure("Your session has expired, please sign in again.");
		return user;
	}

	private static Map<String, String> publicUser(Map<String, String> user) {
		Map<String, String> copy = new LinkedHashMap<>(user);
		copy.remove("password");
		return copy;
	}

	private Object signUp(Map<String, String> p) {
		String mobile = required(p, "mobile_num").replaceAll("\\s", "");
		String password = required(p, "password");
		if (byMobile(mobile) != null)
			throw new Failure("This mobile number is already registered.");
		Map<String, String> user = new LinkedHashMap<>();
		user.put("user_id", String.valueOf(nextId++));
		user.put("first_name", p.getOrDefault("first_name", ""));
		user.put("last_name", p.getOrDefault("last_name", ""));
		user.put("mobile_num", mobile);
		user.put("password", password);
		user.put("access_token", UUID.randomUUID().toString());
		users.put(user.get("user_id"), user);
		return publicUser(user);
	}

	private Object signIn(Map<String, String> p) {
		Map<String, String> user = byMobile(required(p, "mobile_num").replaceAll("\\s", ""));
		if (user == null || !user.get("password").equals(p.get("password")))
			throw new Failure("Invalid mobile number or password.");
		user.put("access_token", UUID.randomUUID().toString());
		return publicUser(user);
	}

	private Object forgotPassword(Map<String, String> p) {
		if (byMobile(required(p, "mobile_num").replaceAll("\\s", "")) == null)
			throw new Failure("No account is registered with this mobile number.");
		return "Your password has been sent to your mobile number by SMS.";
	}

	// --- grid codes ---

	/** A reversible code of the grid cell holding the point: its row and column in base 32. */
	static String encode(double latitude, double longitude) {
		long row = (long) Math.floor((latitude + 90) * CELLS_PER_DEGREE);
		long column = (long) Math.floor((longitude + 180) * CELLS_PER_DEGREE);
		long n = row * 360L * CELLS_PER_DEGREE + column;
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 8; i++, n /= 32)
			code.insert(0, CODE_ALPHABET.charAt((int) (n % 32)));
		return code.insert(4, '-').toString();
	}

	/** The centre of the code's cell as latitude, longitude. */
	static double[] decode(String code) {
		String digits = code.toUpperCase().replace("-", "");
		if (digits.length() != 8)
			throw new Failure("Invalid GRID code.");
		long n = 0;
		for (char c : digits.toCharArray()) {
			int d = CODE_ALPHABET.indexOf(c);
			if (d < 0)
				throw new Failure("Invalid GRID code.");
			n = n * 32 + d;
		}
		long row = n / (360L * CELLS_PER_DEGREE), column = n % (360L * CELLS_PER_DEGREE);
		if (row >= 180L * CELLS_PER_DEGREE)
			throw new Failure("Invalid GRID code.");
		double half = 0.5 / CELLS_PER_DEGREE;
		return new double[]{row / (double) CELLS_PER_DEGREE - 90 + half, column / (double) CELLS_PER_DEGREE - 180 + half};
	}

	private Object gridCodes(Map<String, String> p) {
		Map<String, String> user = auth(p, "user_id");
		List<Map<String, String>> list = new ArrayList<>();
		for (Map.Entry<String, Map<String, String>> grid : grids.getOrDefault(user.get("user_id"), new HashMap<>()).entrySet()) {
			Map<String, String> row = new LinkedHashMap<>(grid.getValue());
			row.put("type", grid.getKey());
			list.add(row);
		}
		return list;
	}

	private Object addGridCode(Map<String, String> p) {
		Map<String, String> user = auth(p, "user_id");
		String type = required(p, "type");
		double latitude, longitude;
		try {
			latitude = Double.parseDouble(required(p, "latitude"));
			longitude = Double.parseDouble(required(p, "longitude"));
		} catch (NumberFormatException e) {
			throw new Failure("Invalid location.");
		}
		if (Math.abs(latitude) >= 90 || Math.abs(longitude) > 180)
			throw new Failure("Invalid location.");
		Map<String, String> grid = new LinkedHashMap<>();
		grid.put("grid_code", encode(latitude, longitude));
		grid.put("title", "");
		grid.put("country_code", p.getOrDefault("country_code", ""));
		grids.computeIfAbsent(user.get("user_id"), k -> new LinkedHashMap<>()).put(type, grid);
		Map<String, String> answer = new LinkedHashMap<>();
		answer.put("grid_code", grid.get("grid_code"));
		double[] centre = decode(grid.get("grid_code"));
		answer.put("detail", String.format(java.util.Locale.US, "Cell at %.4f, %.4f", centre[0], centre[1]));
		return answer;
	}

	private Object updateTitle(Map<String, String> p) {
		Map<String, String> user = auth(p, "user_id");
		Map<String, String> grid = grids.getOrDefault(user.get("user_id"), new HashMap<>()).get(required(p, "type"));
		if (grid == null)
			throw new Failure("There is no GRID code of this type yet.");
		grid.put("title", p.getOrDefault("title", ""));
		return "Title saved.";
	}

	private Object search(Map<String, String> p) {
		double[] centre = decode(required(p, "grid_code"));
		Map<String, String> answer = new LinkedHashMap<>();
		answer.put("latitude", String.valueOf(centre[0]));
		answer.put("longitude", String.valueOf(centre[1]));
		return answer;
	}

	// --- contacts and messages ---

	private String conversationBetween(String a, String b) {
		for (Map.Entry<String, List<Map<String, String>>> c : conversations.entrySet()) {
			Map<String, String> first = c.getValue().get(0);
			if ((first.get("sender_id").equals(a) && first.get("receiver_id").equals(b))
					|| (first.get("sender_id").equals(b) && first.get("receiver_id").equals(a)))
				return c.getKey();
		}
		return null;
	}

	/** For each number sent: whether it is a user's, with that user's id and their conversation. */
	private Object contacts(Map<String, String> p) {
		Map<String, String> me = auth(p, "user_id");
		List<Map<String, String>> sent = GSON.fromJson(required(p, "contacts"),
				new TypeToken<List<Map<String, String>>>() {
				}.getType());
		for (Map<String, String> contact : sent) {
			Map<String, String> user = byMobile(contact.getOrDefault("mobile_num", "").replaceAll("\\s", ""));
			contact.put("status", user == null ? "no" : "yes");
			contact.put("user_id", user == null ? "" : user.get("user_id"));
			String conversation = user == null ? null : conversationBetween(me.get("user_id"), user.get("user_id"));
			contact.put("conversation_id", conversation == null ? "" : conversation);
		}
		return sent;
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/** The message as the reader sees it: status sender or receiver, names of its sender. */
	private Map<String, String> forReader(Map<String, String> message, String readerId) {
		Map<String, String> copy = new LinkedHashMap<>(message);
		copy.put("status", message.get("sender_id").equals(readerId) ? "sender" : "receiver");
		return copy;
	}

	private Object addMessage(Map<String, String> p, byte[] image) {
		Map<String, String> sender = auth(p, "sender_id");
		Map<String, String> receiver = users.get(p.get("receiver_id"));
		if (receiver == null)
			throw new Failure("Unknown receiver.");
		String dataType = p.getOrDefault("data_type", "0");
		String text = p.getOrDefault("message", "");
		if (dataType.equals("2")) {
			if (image == null)
				throw new Failure("No image was sent.");
			String name = "img" + (nextId++) + ".jpg";
			images.put(name, image);
			text = baseUrl + "images/" + name;
		} else if (text.isEmpty()) {
			throw new Failure("Message is empty.");
		}
		String conversation = conversationBetween(sender.get("user_id"), receiver.get("user_id"));
		if (conversation == null) {
			conversation = String.valueOf(nextId++);
			conversations.put(conversation, new ArrayList<>());
		}
		String type = p.getOrDefault("grid_code_type", "");
		String title = "";
		if (dataType.equals("1")) {
			Map<String, String> own = grids.getOrDefault(sender.get("user_id"), new HashMap<>()).get(type);
			if (own != null && own.get("grid_code").equalsIgnoreCase(text))
				title = own.get("title");
		}
		Map<String, String> message = new LinkedHashMap<>();
		message.put("message_id", String.valueOf(nextId++));
		message.put("conversation_id", conversation);
		message.put("sender_id", sender.get("user_id"));
		message.put("receiver_id", receiver.get("user_id"));
		message.put("first_name", sender.get("first_name"));
		message.put("last_name", sender.get("last_name"));
		message.put("message", text);
		message.put("data_type", dataType);
		message.put("grid_code_type", type);
		message.put("country_code", p.getOrDefault("country_code", ""));
		message.put("location_title", title);
		message.put("message_time", now());
		message.put("time_zone", "UTC");
		conversations.get(conversation).add(message);
		if (dataType.equals("1")) {
			addPlace(sender, receiver, message, "sender");
			addPlace(receiver, sender, message, "receiver");
		}
		return forReader(message, sender.get("user_id"));
	}

	private void addPlace(Map<String, String> owner, Map<String, String> other, Map<String, String> message, String status) {
		Map<String, String> place = new LinkedHashMap<>();
		place.put("owner", owner.get("user_id"));
		place.put("id", other.get("user_id"));
		place.put("first_name", other.get("first_name"));
		place.put("last_name", other.get("last_name"));
		place.put("grid_code", message.get("message"));
		place.put("grid_code_type", message.get("grid_code_type"));
		place.put("location_title", message.get("location_title"));
		place.put("country_code", message.get("country_code"));
		place.put("status", status);
		place.put("dt_date", message.get("message_time"));
		place.put("is_favourite", isFavourite(owner.get("user_id"), message.get("message")) ? "1" : "0");
		places.add(place);
	}

	/** Adds places with the date of the test's choice, as sending a grid code would. */
	public synchronized void addPlace(String ownerId, String otherId, String gridCode, String type, String status, String date) {
		Map<String, String> message = new HashMap<>();
		message.put("message", gridCode);
		message.put("grid_code_type", type);
		message.put("location_title", "");
		message.put("country_code", "CH");
		message.put("message_time", date);
		addPlace(users.get(ownerId), users.get(otherId), message, status);
	}

	private boolean isFavourite(String owner, String gridCode) {
		for (Map<String, String> place : places)
			if (place.get("owner").equals(owner) && place.get("grid_code").equalsIgnoreCase(gridCode))
				return place.get("is_favourite").equals("1");
		return false;
	}

	private Object conversation(Map<String, String> p) {
		Map<String, String> user = auth(p, "id");
		List<Map<String, String>> messages = conversations.get(p.get("conversation_id"));
		if (messages == null || !(messages.get(0).get("sender_id").equals(user.get("user_id"))
				|| messages.get(0).get("receiver_id").equals(user.get("user_id"))))
			throw new Failure("No messages found.");
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> message : messages)
			list.add(forReader(message, user.get("user_id")));
		return list;
	}

	/** The user's conversations, latest first, named after the other party. */
	private Object conversationList(Map<String, String> p) {
		String me = auth(p, "id").get("user_id");
		List<Map<String, String>> list = new ArrayList<>();
		for (Map.Entry<String, List<Map<String, String>>> c : conversations.entrySet()) {
			Map<String, String> last = c.getValue().get(c.getValue().size() - 1);
			if (!last.get("sender_id").equals(me) && !last.get("receiver_id").equals(me))
				continue;
			Map<String, String> other = users.get(last.get("sender_id").equals(me) ? last.get("receiver_id") : last.get("sender_id"));
			Map<String, String> chat = new LinkedHashMap<>();
			chat.put("conversation_id", c.getKey());
			chat.put("sender_id", last.get("sender_id"));
			chat.put("receiver_id", last.get("receiver_id"));
			chat.put("first_name", other.get("first_name"));
			chat.put("last_name", other.get("last_name"));
			chat.put("message_time", last.get("message_time"));
			list.add(0, chat);
		}
		if (list.isEmpty())
			throw new Failure("No conversations found.");
		return list;
	}

	// --- places ---

	private List<Map<String, String>> placesOf(Map<String, String> user, String status) {
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> place : places)
			if (place.get("owner").equals(user.get("user_id")) && (status == null || place.get("status").equals(status)))
				list.add(place);
		return list;
	}

	/** One row a favourite grid code, with status "favorite". */
	private Object favourites(Map<String, String> user) {
		Map<String, Map<String, String>> byCode = new LinkedHashMap<>();
		for (Map<String, String> place : placesOf(user, null)) {
			if (place.get("is_favourite").equals("1") && !byCode.containsKey(place.get("grid_code"))) {
				Map<String, String> favourite = new LinkedHashMap<>(place);
				favourite.put("status", "favorite");
				byCode.put(place.get("grid_code"), favourite);
			}
		}
		return new ArrayList<>(byCode.values());
	}

	private Object markFavourite(Map<String, String> p) {
		Map<String, String> user = auth(p, "user_id");
		String code = required(p, "grid_code");
		String flag = "1".equals(p.get("is_favourite")) ? "1" : "0";
		boolean found = false;
		for (Map<String, String> place : placesOf(user, null)) {
			if (place.get("grid_code").equalsIgnoreCase(code)) {
				place.put("is_favourite", flag);
				found = true;
			}
		}
		if (!found)
			throw new Failure("Place not found.");
		return flag.equals("1") ? "Added to favourites." : "Removed from favourites.";
	}

	// --- QR images ---

	private static byte[] qrPng(String data, String size) throws WriterException, IOException {
		int side = 300;
		if (size != null && size.contains("x"))
			side = Integer.parseInt(size.substring(0, size.indexOf('x')));
		BitMatrix matrix = new QRCodeWriter().encode(data == null ? "" : data, BarcodeFormat.QR_CODE, side, side);
		BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < side; y++)
			for (int x = 0; x < side; x++)
				image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}

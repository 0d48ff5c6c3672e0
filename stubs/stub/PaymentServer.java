/*
 * Stand-in for the payment server, which can't be had here. It serves the production and the
 * acceptance address on loopback (setting stub.port, 8977 by default: /production/ and
 * /acceptatie/), each with its own state in memory, and speaks ServerManager's JSON calls. Every
 * slim user starts with the balance stub.balance (cents, 10000 by default). The shop's side is
 * one more call, "shop/order", that places an order for a slim user.
 */
package stub;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import nl.brarivan.lib.model.MobileBarcodeCodeRequest;
import nl.brarivan.lib.model.Status;

public class PaymentServer {
	private static final int BATCH = 10; // sequence numbers in one offline batch

	private final Map<String, String> sessions = new HashMap<>(); // session id -> slim user id
	private final Map<String, Integer> balances = new HashMap<>();
	private final List<Order> orders = new ArrayList<>();
	private final Random random = new Random();
	private final int startBalance;
	private long nextSequenceNumber = 1;

	private static class Order {
		String id, user, description;
		int amount;
		boolean open = true;
	}

	private PaymentServer(int startBalance) {
		this.startBalance = startBalance;
	}

	/** Starts serving; does nothing when the port is served already, as by an earlier start in this JVM. */
	public static void start() throws IOException {
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("stub.port", 8977)), 0);
		} catch (BindException e) {
			return;
		}
		int balance = Integer.getInteger("stub.balance", 10000);
		Map<String, PaymentServer> servers = Map.of("production", new PaymentServer(balance), "acceptatie", new PaymentServer(balance));
		http.createContext("/", exchange -> {
			String[] path = exchange.getRequestURI().getPath().split("/", 3); // "", server, call
			PaymentServer server = path.length == 3 ? servers.get(path[1]) : null;
			JSONObject reply = null;
			try {
				String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				if (server != null)
					reply = server.handle(path[2], new JSONObject(request));
			} catch (JSONException e) {
				reply = null;
			}
			byte[] body = (reply == null ? "{}" : reply.toString()).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(reply == null ? 400 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
	}

	private synchronized JSONObject handle(String call, JSONObject request) throws JSONException {
		if (call.equals("shop/order")) {
			Order order = new Order();
			order.id = UUID.randomUUID().toString();
			order.user = request.getString("SlimUserId");
			order.description = request.getString("Description");
			order.amount = request.getInt("Amount");
			orders.add(order);
			return new JSONObject().put("Id", order.id);
		}
		if (call.equals("RegisterPush")) {
			String user = request.optString("SlimUserId");
			if (user.isEmpty())
				return result(Status.CUSTOMER_NOT_FOUND);
			sessions.values().remove(user); // only the newest session is valid
			String session = UUID.randomUUID().toString();
			sessions.put(session, user);
			balances.putIfAbsent(user, startBalance);
			return new JSONObject().put("Result", session);
		}
		String user = sessions.get(request.optString("SessionId"));
		if (user == null)
			return result(Status.CUSTOMER_NOT_FOUND);
		switch (call) {
		case "GetOrder": {
			Order order = openOrder(user, null);
			if (order == null)
				return result(Status.ORDER_NOT_FOUND);
			return result(Status.SUCCEED).put("Id", order.id).put("OrderDescription", order.description).put("Amount", order.amount);
		}
		case "GenerateCodes":
			return result(Status.SUCCEED).put("Code", code(request.getInt("Type")));
		case "UpdateOrder": {
			Order order = openOrder(user, request.optString("OrderId"));
			if (order == null)
				return result(Status.ORDER_NOT_FOUND);
			if (!request.optString("Answer").equals("Yes")) {
				order.open = false;
				return result(Status.ORDER_CANCELED);
			}
			if (balances.get(user) < order.amount)
				return result(Status.MYORDER_INSUFFICIENT_BALANCE);
			balances.put(user, balances.get(user) - order.amount);
			order.open = false;
			return result(Status.SUCCEED);
		}
		default:
			return null;
		}
	}

	/** The user's oldest open order, or the open one with the given id. */
	private Order openOrder(String user, String id) {
		for (Order order : orders)
			if (order.open && order.user.equals(user) && (id == null || order.id.equals(id)))
				return order;
		return null;
	}

	private String code(int type) {
		if (type == MobileBarcodeCodeRequest.SHORT_CODE)
			return String.format("%05d", random.nextInt(100000));
		if (type != MobileBarcodeCodeRequest.OFFLINE_QR_CODE)
			return UUID.randomUUID().toString();
		StringBuilder batch = new StringBuilder();
		for (int i = 0; i < BATCH; i++)
			batch.append(i == 0 ? "" : ",").append(nextSequenceNumber++);
		return batch.toString();
	}

	/** A reply that carries its status both ways callers read it. */
	private static JSONObject result(int status) throws JSONException {
		return new JSONObject().put("Status", status).put("Result", String.valueOf(status));
	}
}

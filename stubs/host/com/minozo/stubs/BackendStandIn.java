/*
 * Stand-in for the servers the app talks to, as one JDK HTTP server on 127.0.0.1 (reached through
 * the hosts file stubs/hosts with -Djdk.net.hosts.file), port 80, with HTTPS on port 443 too, whose
 * key is the self-signed certificate in the key store that -Dminozo.tls.keystore names (the build
 * makes it, and the test JVM trusts it as its javax.net.ssl.trustStore):
 * - the Minozo backend (backend.example, and upload-server.example for UploadBarcode and
 *   ContainerCompleted), over HTTPS only: the endpoints of APICalls and ServiceUpload, answered from its own seed data
 *   (companies, contractors with passwords, tasks) and what it was sent: sessions, device tokens,
 *   changed passwords, uploaded barcodes and transaction ids, completed containers, rejected tasks,
 *   and a company logo image for the "logo" field (/logo/<companyId>.png);
 * - static map images (maps.example, any path, ?center=LAT,LNG&zoom=Z&size=WxH): a map renderer is
 *   not rebuilt, the answer is a plain PNG of the asked size with a marker at the centre;
 * - the testing SDK's server (sdk.example, any path): it always refuses, "build not found" (74) for
 *   auth and unauthorized for everything else.
 * Requests are JSON bodies (as the app posts them), or a form/query field "json".
 */
package com.minozo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStandIn implements HttpHandler
{
	/* JVM-wide key (a system property holding the running server) and lock, so that class loaders
	 * that each load this class (Robolectric sandboxes, the plain test loader) share one server. */
	private static final String KEY = "com.minozo.stubs.BackendStandIn";

	private static final String SESSION_REFUSED = "Your session has expired. Please login again.";

	// companyId, company_name, logo colour ("" = the company has no logo)
	private static final String[][] COMPANIES = {
		{"1", "Harbour Seal Services", "1f6fb2"},
		{"2", "Northline Container Checks", "c0392b"},
		{"3", "Eastgate Freight", ""},
	};

	// contractorId, companyId, contractor_name, contact, username (e-mail), password
	private static final String[][] CONTRACTORS = {
		{"11", "1", "Ravi Kumar", "+44 7700 900111", "ravi.kumar@example.com", "harbour11"},
		{"12", "2", "Ravi Kumar", "+44 7700 900112", "ravi.kumar@example.com", "northline12"},
		{"13", "3", "Ravi Kumar", "+44 7700 900113", "ravi.kumar@example.com", "eastgate13"},
		{"21", "1", "Anna Berg", "+44 7700 900121", "anna.berg@example.com", "annaberg21"},
		{"31", "2", "Tom Lee", "+44 7700 900131", "tom.lee@example.com", "tomlee31"},
	};

	// taskId, contractorId, clientId, primaryNumber, address, comment, jobNumber, createTime, status
	private static final String[][] TASKS = {
		{"501", "11", "7", "MSKU1234565", "Berth 4, Dock Road, Felixstowe IP11 3SY", "Check the seal before loading.", "JOB-2041", "14-12-2026", "Pending"},
		{"502", "11", "7", "TGHU7654321", "Gate 2, Port of Tilbury, Tilbury RM18 7EH", "", "JOB-2042", "16-12-2026", "Pending"},
		{"503", "11", "9", "CMAU3141592", "Yard B, Hams Hall, Coleshill B46 1DA", "Replace the broken seal.", "JOB-2043", "09-12-2026", "Done"},
		{"504", "12", "4", "HLXU2718281", "Quay 1, Western Docks, Southampton SO15 1AG", "Seal both doors.", "JOB-3101", "15-12-2026", "Pending"},
		{"505", "13", "5", "OOLU1618033", "Unit 12, Trafford Park, Manchester M17 1SN", "", "JOB-4007", "17-12-2026", "Pending"},
		{"506", "21", "7", "MSCU1414213", "Berth 7, Dock Road, Felixstowe IP11 3SY", "Photograph the old seal.", "JOB-2050", "18-12-2026", "Pending"},
		{"507", "31", "4", "EGHU1732050", "Shed 3, Royal Portbury Dock, Bristol BS20 7XN", "", "JOB-3120", "19-12-2026", "Pending"},
	};

	private HttpServer server;
	private HttpsServer tlsServer;
	private ExecutorService pool;
	/** The running server as loaded by another class loader; this object then only forwards to it. */
	private final Object other;

	// state, guarded by this
	private final Map<String, Map<String, String>> contractors = new LinkedHashMap<String, Map<String, String>>();
	private final Map<Integer, Map<String, String>> tasks = new LinkedHashMap<Integer, Map<String, String>>();
	private final Map<String, String> sessions = new LinkedHashMap<String, String>(); // sessionId -> contractorId
	private final Map<String, String> deviceTokens = new LinkedHashMap<String, String>(); // contractorId -> token
	private final Map<String, String> transactions = new LinkedHashMap<String, String>(); // transaId -> contractorId
	private final List<String> completed = new ArrayList<String>(); // reported transaIds
	private final List<Map<String, Object>> barcodes = new ArrayList<Map<String, Object>>();
	private int nextTransaction;

	private BackendStandIn(Object other)
	{
		this.other = other;
		if (other == null)
			reset();
	}

	/** Starts the server on the address that the hosts file gives backend.example, at port (0: any free port), or returns the one already running in this JVM, whatever its port. */
	public static BackendStandIn start(int port) throws IOException
	{
		synchronized (KEY) {
			Object running = System.getProperties().get(KEY);
			if (running instanceof BackendStandIn)
				return (BackendStandIn) running;
			if (running != null)
				return new BackendStandIn(running);
			BackendStandIn standIn = new BackendStandIn(null);
			standIn.listen(port);
			System.getProperties().put(KEY, standIn);
			return standIn;
		}
	}

	public static void main(String[] args) throws Exception
	{
		BackendStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		System.out.println("BackendStandIn listening on 127.0.0.1:" + standIn.port() + (standIn.tlsServer != null ? " and 443" : ""));
		Thread.currentThread().join();
	}

	private void listen(int port) throws IOException
	{
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("backend.example"), port), 50);
		server.createContext("/", this);
		String keyStore = System.getProperty("minozo.tls.keystore");
		if (keyStore != null) {
			tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("backend.example"), 443), 50);
			tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls(keyStore)));
			tlsServer.createContext("/", this);
		}
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r)
			{
				Thread t = new Thread(r, "BackendStandIn");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(pool);
		if (tlsServer != null)
			tlsServer.setExecutor(pool);
		// started from a daemon thread so that the dispatcher thread (which inherits it) is a daemon too
		Thread starter = new Thread(new Runnable() {
			@Override
			public void run()
			{
				server.start();
				if (tlsServer != null)
					tlsServer.start();
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** TLS as the JVM's first provider gives it, with the key of the given PKCS12 store, password "stand-in". */
	private static SSLContext tls(String keyStore) throws IOException
	{
		try {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			FileInputStream in = new FileInputStream(keyStore);
			try {
				keys.load(in, "stand-in".toCharArray());
			} finally {
				in.close();
			}
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, "stand-in".toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			return context;
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException("Cannot use the key store " + keyStore, e);
		}
	}

	public void stop()
	{
		synchronized (KEY) {
			if (other != null) {
				forward("stop");
				return;
			}
			if (System.getProperties().get(KEY) == this)
				System.getProperties().remove(KEY);
			server.stop(0);
			if (tlsServer != null)
				tlsServer.stop(0);
			pool.shutdownNow();
		}
	}

	public int port()
	{
		if (other != null)
			return (Integer) forward("port");
		return server.getAddress().getPort();
	}

	/** Forgets everything sent so far and goes back to the seed data. */
	public synchronized void reset()
	{
		if (other != null) {
			forward("reset");
			return;
		}
		contractors.clear();
		tasks.clear();
		sessions.clear();
		deviceTokens.clear();
		transactions.clear();
		completed.clear();
		barcodes.clear();
		nextTransaction = 1001;
		for (String[] c : CONTRACTORS) {
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("contractorId", c[0]);
			row.put("companyId", c[1]);
			row.put("contractor_name", c[2]);
			row.put("contact", c[3]);
			row.put("username", c[4]);
			row.put("password", c[5]);
			contractors.put(c[0], row);
		}
		for (String[] t : TASKS) {
			Map<String, String> row = new LinkedHashMap<String, String>();
			String[] names = {"taskId", "contractorId", "clientId", "primaryNumber", "address", "comment", "jobNumber", "createTime", "status"};
			for (int i = 0; i < names.length; i++)
				row.put(names[i], t[i]);
			tasks.put(Integer.valueOf(t[0]), row);
		}
	}

	/** The barcode objects received by UploadBarcode, each with the session's contractorId and the transaId given. */
	@SuppressWarnings("unchecked")
	public synchronized List<Map<String, Object>> uploadedBarcodes()
	{
		if (other != null)
			return (List<Map<String, Object>>) forward("uploadedBarcodes");
		return new ArrayList<Map<String, Object>>(barcodes);
	}

	/** The transaction ids that ContainerCompleted has marked done, in the order it was told of them. */
	@SuppressWarnings("unchecked")
	public synchronized List<String> completedTransactions()
	{
		if (other != null)
			return (List<String>) forward("completedTransactions");
		return new ArrayList<String>(completed);
	}

	public synchronized String passwordOf(String contractorId)
	{
		if (other != null)
			return (String) forward("passwordOf", contractorId);
		Map<String, String> c = contractors.get(contractorId);
		return c == null ? null : c.get("password");
	}

	public synchronized String deviceTokenOf(String contractorId)
	{
		if (other != null)
			return (String) forward("deviceTokenOf", contractorId);
		return deviceTokens.get(contractorId);
	}

	/** Pending, Done or Rejected; null for a task the server does not hold. */
	public synchronized String taskStatus(int taskId)
	{
		if (other != null)
			return (String) forward("taskStatus", taskId);
		Map<String, String> t = tasks.get(taskId);
		return t == null ? null : t.get("status");
	}

	private Object forward(String name, Object... args)
	{
		try {
			for (Method m : other.getClass().getMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
					return m.invoke(other, args);
			throw new IllegalStateException("no method " + name);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/* ------------------------------------------------------------------------------------------ */
	/* HTTP                                                                                       */
	/* ------------------------------------------------------------------------------------------ */

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			byte[] body = readAll(exchange.getRequestBody());

			if (host.equals("maps.example")) {
				mapImage(exchange, query);
			} else if (host.equals("sdk.example")) {
				if (path.toLowerCase().contains("auth"))
					send(exchange, 404, "{\"error\":{\"code\":74,\"message\":\"build not found\"}}");
				else
					send(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"unauthorized\"}}");
			} else if (path.startsWith("/logo/")) {
				logo(exchange, path.substring("/logo/".length()));
			} else if (!(exchange instanceof HttpsExchange)) {
				send(exchange, 403, Json.write(answer(false, "HTTPS required.")));
			} else {
				Map<String, Object> request;
				try {
					request = request(body, query);
				} catch (RuntimeException e) {
					send(exchange, 400, Json.write(answer(false, "Malformed request: " + e.getMessage())));
					return;
				}
				String base = "https://" + (host.isEmpty() ? "backend.example" : exchange.getRequestHeaders().getFirst("Host")) + "/";
				Map<String, Object> answer = dispatch(path.substring(1), request, base);
				if (answer == null)
					send(exchange, 404, Json.write(answer(false, "Unknown endpoint " + path)));
				else
					send(exchange, 200, Json.write(answer));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, Json.write(answer(false, "Server error: " + e)));
		} finally {
			exchange.close();
		}
	}

	private synchronized Map<String, Object> dispatch(String operation, Map<String, Object> q, String base)
	{
		if (operation.equals("CompanyListByEmail"))
			return companyList(q);
		if (operation.equals("ContractorLogin"))
			return login(q, base);
		if (operation.equals("ContractorForgot"))
			return forgotPassword(q);
		if (operation.equals("CheckSessionID"))
			return checkSession(q, base);
		if (operation.equals("ChangePassword"))
			return changePassword(q);
		if (operation.equals("LogoutContractor"))
			return logout(q);
		if (operation.equals("GetEvents"))
			return getEvents(q);
		if (operation.equals("RejectTask"))
			return rejectTask(q);
		if (operation.equals("UploadBarcode"))
			return uploadBarcode(q);
		if (operation.equals("ContainerCompleted"))
			return containerCompleted(q);
		return null;
	}

	/* ------------------------------------------------------------------------------------------ */
	/* Endpoints                                                                                  */
	/* ------------------------------------------------------------------------------------------ */

	/** {username} -> {status, message, companyList: [{companyId, company_name}]} */
	private Map<String, Object> companyList(Map<String, Object> q)
	{
		String email = text(q.get("username"));
		if (email.isEmpty())
			return answer(false, "Please enter your e-mail address.");
		List<Object> list = new ArrayList<Object>();
		for (Map<String, String> c : contractors.values()) {
			if (c.get("username").equalsIgnoreCase(email)) {
				String[] company = company(c.get("companyId"));
				list.add(object("companyId", company[0], "company_name", company[1]));
			}
		}
		Map<String, Object> a = answer(true, list.isEmpty() ? "No company found for this e-mail address." : list.size() + " company(s) found.");
		a.put("companyList", list);
		return a;
	}

	/** {companyId, username, password, deviceToken, deviceType} -> {status, message, contractorDeatail, logo} */
	private Map<String, Object> login(Map<String, Object> q, String base)
	{
		String companyId = text(q.get("companyId")), email = text(q.get("username")), password = text(q.get("password"));
		if (companyId.isEmpty() || email.isEmpty() || password.isEmpty())
			return answer(false, "Please fill all the fields.");
		Map<String, String> c = null;
		for (Map<String, String> row : contractors.values())
			if (row.get("companyId").equals(companyId) && row.get("username").equalsIgnoreCase(email))
				c = row;
		if (c == null)
			return answer(false, "No contractor with this e-mail address is registered for this company.");
		if (!c.get("password").equals(password))
			return answer(false, "Invalid password. Please try again.");

		// one session per contractor: a new login ends the one before
		sessions.values().remove(c.get("contractorId"));
		String sessionId = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sessionId, c.get("contractorId"));
		String token = text(q.get("deviceToken"));
		if (!token.isEmpty())
			deviceTokens.put(c.get("contractorId"), token);

		String[] company = company(companyId);
		boolean hasLogo = !company[2].isEmpty();
		Map<String, Object> a = answer(true, "Login successful.");
		a.put("contractorDeatail", object("contractorId", c.get("contractorId"), "contractor_name", c.get("contractor_name"),
				"contact", c.get("contact"), "username", c.get("username"), "password", c.get("password"),
				"sessionId", sessionId, "image_logo", hasLogo));
		a.put("logo", hasLogo ? base + "logo/" + companyId + ".png" : "");
		return a;
	}

	/** {username} -> {status, message} */
	private Map<String, Object> forgotPassword(Map<String, Object> q)
	{
		String email = text(q.get("username"));
		if (email.isEmpty())
			return answer(false, "Please enter your e-mail address.");
		for (Map<String, String> c : contractors.values())
			if (c.get("username").equalsIgnoreCase(email))
				return answer(true, "Your password has been sent to " + c.get("username") + ".");
		return answer(false, "This e-mail address is not registered with us.");
	}

	/** {sessionId} -> {status, message, logo (only when the company has one), taskCount} */
	private Map<String, Object> checkSession(Map<String, Object> q, String base)
	{
		Map<String, String> c = session(q);
		if (c == null)
			return answer(false, SESSION_REFUSED);
		Map<String, Object> a = answer(true, "Session is valid.");
		String[] company = company(c.get("companyId"));
		if (!company[2].isEmpty())
			a.put("logo", base + "logo/" + company[0] + ".png");
		a.put("taskCount", pendingTasks(c.get("contractorId")));
		return a;
	}

	/** {sessionId, oldPassword, newPassword} -> {status, message} */
	private Map<String, Object> changePassword(Map<String, Object> q)
	{
		Map<String, String> c = session(q);
		if (c == null)
			return answer(false, SESSION_REFUSED);
		if (!text(q.get("oldPassword")).equals(c.get("password")))
			return answer(false, "The current password is not correct.");
		String password = text(q.get("newPassword"));
		if (password.length() < 6 || password.contains(" "))
			return answer(false, "Password must have minimum 6 characters and no spaces.");
		if (password.equals(c.get("password")))
			return answer(false, "New password can not be the same as the current password.");
		c.put("password", password);
		return answer(true, "Password changed successfully.");
	}

	/** {sessionId, deviceToken} -> {status, message}; refused when no sessionId is sent */
	private Map<String, Object> logout(Map<String, Object> q)
	{
		if (text(q.get("sessionId")).isEmpty())
			return answer(false, "No session id received.");
		Map<String, String> c = session(q);
		if (c == null)
			return answer(true, "You are already logged out.");
		sessions.remove(text(q.get("sessionId")));
		deviceTokens.remove(c.get("contractorId"));
		return answer(true, "Logged out successfully.");
	}

	/** {sessionId, contractorId} -> {status, message, taskDetails: [{taskId, clientId, contractorId, primaryNumber, address, comment, jobNumber, createTime, status}]} */
	private Map<String, Object> getEvents(Map<String, Object> q)
	{
		Map<String, String> c = session(q);
		if (c == null)
			return answer(false, SESSION_REFUSED);
		String contractorId = text(q.get("contractorId"));
		if (!contractorId.isEmpty() && !contractorId.equals(c.get("contractorId")))
			return answer(false, "These tasks belong to another contractor.");
		List<Object> list = new ArrayList<Object>();
		for (Map<String, String> t : tasks.values()) {
			if (t.get("contractorId").equals(c.get("contractorId")) && !t.get("status").equals("Rejected"))
				list.add(object("taskId", Integer.parseInt(t.get("taskId")), "clientId", Integer.parseInt(t.get("clientId")),
						"contractorId", Integer.parseInt(t.get("contractorId")), "primaryNumber", t.get("primaryNumber"),
						"address", t.get("address"), "comment", t.get("comment"), "jobNumber", t.get("jobNumber"),
						"createTime", t.get("createTime"), "status", t.get("status")));
		}
		Map<String, Object> a = answer(true, list.size() + " task(s) found.");
		a.put("taskDetails", list);
		return a;
	}

	/** {sessionId, taskId} -> {status, message, taskId} */
	private Map<String, Object> rejectTask(Map<String, Object> q)
	{
		int taskId = number(q.get("taskId"));
		Map<String, Object> a;
		Map<String, String> c = session(q);
		Map<String, String> t = tasks.get(taskId);
		if (c == null) {
			a = answer(false, SESSION_REFUSED);
		} else if (t == null || !t.get("contractorId").equals(c.get("contractorId")) || t.get("status").equals("Rejected")) {
			a = answer(true, "This task has already deleted.");
		} else if (t.get("status").equals("Done")) {
			a = answer(false, "This task has already been completed.");
		} else {
			t.put("status", "Rejected");
			a = answer(true, "Task rejected successfully.");
		}
		a.put("taskId", taskId);
		return a;
	}

	/** {sessionId, scanBarcodes: [{barcode_number, container_number, isContainer, transaId, taskId, ...}]} -> {status, message, transaId} */
	@SuppressWarnings("unchecked")
	private Map<String, Object> uploadBarcode(Map<String, Object> q)
	{
		Map<String, String> c = session(q);
		if (c == null)
			return answer(false, SESSION_REFUSED);
		Object sent = q.get("scanBarcodes");
		if (!(sent instanceof List) || ((List<Object>) sent).isEmpty())
			return answer(false, "No barcode details received.");
		for (Object o : (List<Object>) sent)
			if (!(o instanceof Map))
				return answer(false, "Malformed barcode details.");

		String contractorId = c.get("contractorId"), newTransaction = null, transaId = null;
		for (Object o : (List<Object>) sent) {
			Map<String, Object> barcode = new LinkedHashMap<String, Object>((Map<String, Object>) o);
			// a scan joins the transaction it names, when that is one of this contractor's; otherwise this upload's new one
			String named = text(barcode.get("transaId"));
			if (contractorId.equals(transactions.get(named)) && !completed.contains(named)) {
				transaId = named;
			} else {
				if (newTransaction == null) {
					newTransaction = String.valueOf(nextTransaction++);
					transactions.put(newTransaction, contractorId);
				}
				transaId = newTransaction;
			}
			barcode.put("contractorId", contractorId);
			barcode.put("transaId", transaId);
			barcodes.add(barcode);
			Map<String, String> t = tasks.get(number(barcode.get("taskId")));
			if (t != null && t.get("contractorId").equals(contractorId) && t.get("status").equals("Pending"))
				t.put("status", "Done");
		}
		Map<String, Object> a = answer(true, ((List<Object>) sent).size() + " barcode(s) uploaded successfully.");
		a.put("transaId", transaId);
		return a;
	}

	/** {sessionId, transaIdArray: [{transaId}]} -> {status, message} */
	@SuppressWarnings("unchecked")
	private Map<String, Object> containerCompleted(Map<String, Object> q)
	{
		Map<String, String> c = session(q);
		if (c == null)
			return answer(false, SESSION_REFUSED);
		List<String> ids = new ArrayList<String>();
		if (q.get("transaIdArray") instanceof List)
			for (Object o : (List<Object>) q.get("transaIdArray")) {
				String id = o instanceof Map ? text(((Map<String, Object>) o).get("transaId")) : text(o);
				// "0" is the app's mark of a scan that has no transaction yet (ServiceUpload sends it for single seals)
				if (!id.isEmpty() && !id.equals("0"))
					ids.add(id);
			}
		if (ids.isEmpty())
			return answer(false, "No transaction id received.");
		for (String id : ids)
			if (!c.get("contractorId").equals(transactions.get(id)))
				return answer(false, "Unknown transaction id " + id + ".");
		int done = 0;
		for (String id : ids)
			if (!completed.contains(id)) {
				completed.add(id);
				done++;
			}
		if (done == 0)
			return answer(true, "You had already done this task.");
		return answer(true, done + " container(s) reported successfully.");
	}

	private Map<String, String> session(Map<String, Object> q)
	{
		String contractorId = sessions.get(text(q.get("sessionId")));
		return contractorId == null ? null : contractors.get(contractorId);
	}

	private int pendingTasks(String contractorId)
	{
		int count = 0;
		for (Map<String, String> t : tasks.values())
			if (t.get("contractorId").equals(contractorId) && t.get("status").equals("Pending"))
				count++;
		return count;
	}

	private static String[] company(String companyId)
	{
		for (String[] company : COMPANIES)
			if (company[0].equals(companyId))
				return company;
		return null;
	}

	/* ------------------------------------------------------------------------------------------ */
	/* Images                                                                                     */
	/* ------------------------------------------------------------------------------------------ */

	private void logo(HttpExchange exchange, String name) throws IOException
	{
		String[] company = company(name.replaceFirst("\\.png$", ""));
		if (company == null || company[2].isEmpty() || !name.endsWith(".png")) {
			send(exchange, 404, Json.write(answer(false, "No logo " + name)));
			return;
		}
		BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(Integer.parseInt(company[2], 16)));
		g.fillRoundRect(0, 0, 300, 200, 40, 40);
		g.setColor(Color.WHITE);
		g.fillOval(30, 50, 100, 100);
		g.fillRect(150, 70, 120, 20);
		g.fillRect(150, 110, 90, 20);
		g.dispose();
		sendPng(exchange, image);
	}

	/** ?center=LAT,LNG&zoom=Z&size=WxH -> PNG of that size, a plain background with a marker at the centre. */
	private void mapImage(HttpExchange exchange, Map<String, String> query) throws IOException
	{
		String size = query.containsKey("size") ? query.get("size") : "400x400";
		String center = query.containsKey("center") ? query.get("center") : "0,0";
		int width, height;
		try {
			String[] wh = size.toLowerCase().split("x");
			width = Integer.parseInt(wh[0].trim());
			height = Integer.parseInt(wh[1].trim());
			String[] latLng = center.split(",");
			double lat = Double.parseDouble(latLng[0].trim()), lng = Double.parseDouble(latLng[1].trim());
			if (width < 1 || height < 1 || width > 2048 || height > 2048 || Math.abs(lat) > 90 || Math.abs(lng) > 180)
				throw new IllegalArgumentException();
			// zoom is only checked to be a whole number and then ignored. In a static map service,
			// zoom sets the scale of the map that is drawn; here it does not change the image,
			// which is always the same plain background and centred marker at the asked size.
			if (query.containsKey("zoom"))
				Integer.parseInt(query.get("zoom").trim());
		} catch (RuntimeException e) {
			send(exchange, 400, Json.write(answer(false, "Bad map request: center=LAT,LNG&zoom=Z&size=WxH (1..2048)")));
			return;
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0xe8efe3));
		g.fillRect(0, 0, width, height);
		int r = Math.max(3, Math.min(width, height) / 16);
		g.setColor(new Color(0xd93025));
		g.fillOval(width / 2 - r, height / 2 - r, 2 * r, 2 * r);
		g.setColor(new Color(0x8c1d18));
		g.setStroke(new BasicStroke(Math.max(1, r / 4)));
		g.drawOval(width / 2 - r, height / 2 - r, 2 * r, 2 * r);
		g.dispose();
		sendPng(exchange, image);
	}

	private static void sendPng(HttpExchange exchange, BufferedImage image) throws IOException
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, 200, "image/png", png.toByteArray());
	}

	/* ------------------------------------------------------------------------------------------ */
	/* Request and answer helpers                                                                 */
	/* ------------------------------------------------------------------------------------------ */

	/** The JSON object sent as the body, or as the form or query field "json"; empty when none was sent. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> request(byte[] body, Map<String, String> query)
	{
		String text = decode(body).trim();
		if (!text.startsWith("{")) {
			String field = form(text).get("json");
			text = field != null ? field : query.get("json");
		}
		if (text == null || text.trim().isEmpty())
			return new LinkedHashMap<String, Object>();
		Object value = Json.parse(text);
		if (!(value instanceof Map))
			throw new IllegalArgumentException("a JSON object is expected");
		return (Map<String, Object>) value;
	}

	/** UTF-8, or ISO-8859-1 (what the app's StringEntity sends) when the bytes are no UTF-8. */
	private static String decode(byte[] bytes)
	{
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, StandardCharsets.ISO_8859_1);
		}
	}

	private static Map<String, String> form(String encoded)
	{
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (encoded == null || encoded.isEmpty())
			return fields;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			try {
				if (eq > 0)
					fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (IOException | IllegalArgumentException e) {
				// a field that does not decode is left out
			}
		}
		return fields;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int code, String json) throws IOException
	{
		send(exchange, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, Object> answer(boolean status, String message)
	{
		return object("status", status, "message", message);
	}

	private static Map<String, Object> object(Object... keysAndValues)
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	/** A sent value as text: "" for none, whole numbers without a fraction. */
	private static String text(Object value)
	{
		if (value == null)
			return "";
		if (value instanceof Double && (Double) value == Math.rint((Double) value) && !Double.isInfinite((Double) value))
			return String.valueOf(((Double) value).longValue());
		return value.toString().trim();
	}

	/** A sent value as an int (a number or a numeric string); -1 when it is none. */
	private static int number(Object value)
	{
		if (value instanceof Number)
			return ((Number) value).intValue();
		try {
			return Integer.parseInt(text(value));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** A tiny JSON reader and writer: objects are LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
	static final class Json
	{
		private final String s;
		private int i;

		private Json(String s)
		{
			this.s = s;
		}

		static Object parse(String text)
		{
			Json json = new Json(text);
			Object value = json.value();
			json.space();
			if (json.i != text.length())
				throw json.error("text after the value");
			return value;
		}

		private Object value()
		{
			space();
			if (i >= s.length())
				throw error("a value is missing");
			char c = s.charAt(i);
			if (c == '{') {
				i++;
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				space();
				if (take('}'))
					return map;
				do {
					space();
					String key = string();
					space();
					if (!take(':'))
						throw error("':' expected");
					map.put(key, value());
					space();
				} while (take(','));
				if (!take('}'))
					throw error("'}' expected");
				return map;
			}
			if (c == '[') {
				i++;
				List<Object> list = new ArrayList<Object>();
				space();
				if (take(']'))
					return list;
				do {
					list.add(value());
					space();
				} while (take(','));
				if (!take(']'))
					throw error("']' expected");
				return list;
			}
			if (c == '"')
				return string();
			for (String word : new String[] {"true", "false", "null"})
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
				i++;
			String number = s.substring(start, i);
			try {
				if (number.matches("-?\\d{1,18}"))
					return Long.valueOf(number);
				return Double.valueOf(number);
			} catch (NumberFormatException e) {
				i = start;
				throw error("unexpected character");
			}
		}

		private String string()
		{
			if (!take('"'))
				throw error("'\"' expected");
			StringBuilder b = new StringBuilder();
			while (true) {
				if (i >= s.length())
					throw error("unterminated string");
				char c = s.charAt(i++);
				if (c == '"')
					return b.toString();
				if (c != '\\') {
					b.append(c);
					continue;
				}
				if (i >= s.length())
					throw error("unterminated string");
				char e = s.charAt(i++);
				switch (e) {
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'n': b.append('\n'); break;
				case 'r': b.append('\r'); break;
				case 't': b.append('\t'); break;
				case 'u':
					if (i + 4 > s.length())
						throw error("bad \\u escape");
					b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
					break;
				default: b.append(e); // " \ /
				}
			}
		}

		private void space()
		{
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}

		private boolean take(char c)
		{
			if (i < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		private IllegalArgumentException error(String what)
		{
			return new IllegalArgumentException(what + " at " + i);
		}

		@SuppressWarnings("unchecked")
		static String write(Object value)
		{
			StringBuilder b = new StringBuilder();
			if (value == null) {
				b.append("null");
			} else if (value instanceof String) {
				b.append('"');
				for (char c : ((String) value).toCharArray()) {
					if (c == '"' || c == '\\')
						b.append('\\').append(c);
					else if (c < 0x20)
						b.append(String.format("\\u%04x", (int) c));
					else
						b.append(c);
				}
				b.append('"');
			} else if (value instanceof Map) {
				b.append('{');
				for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
					if (b.length() > 1)
						b.append(',');
					b.append(write(e.getKey())).append(':').append(write(e.getValue()));
				}
				b.append('}');
			} else if (value instanceof List) {
				b.append('[');
				for (Object o : (List<Object>) value) {
					if (b.length() > 1)
						b.append(',');
					b.append(write(o));
				}
				b.append(']');
			} else {
				b.append(value); // Boolean, Number
			}
			return b.toString();
		}
	}
}

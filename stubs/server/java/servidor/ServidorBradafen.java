/*
 * Plain stand-in for the game's server (web service, support service, push registrar and static
 * files) that lets the app run here. It listens on 127.0.0.1 only, keeps its state in memory,
 * starts from stubs/server/seed.json (or the file named by the system property bradafen.seed) and
 * computes each reply from that state and from what it is sent, in the shape the app's parsers in
 * com.bradafen.apps.lib read.
 */
package servidor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServidorBradafen {

	/** Error del servidor: se responde {"respuesta":{"error":"<num>","desc_error":"..."}}. */
	static class ErrorWs extends Exception {
		private static final long serialVersionUID = 1L;
		final int num;
		ErrorWs(int num, String desc) {
			super(desc);
			this.num = num;
		}
	}

	/** Un método del web service: recibe los campos del formulario y devuelve el valor de "respuesta". */
	interface Metodo {
		Object atender(Map<String, String> p) throws Exception;
	}

	private final HttpServer http;
	private final Map<String, Metodo> metodos = new HashMap<String, Metodo>();	// mtnet -> método
	JSONObject datos;															// estado: el seed y lo que cambian las llamadas
	final Map<String, Integer> sesiones = new HashMap<String, Integer>();		// cpu -> id_usuario
	private int ultimoId;
	private Date inicio;

	// Lo que registra el servidor, para los tests
	public final List<Map<String, String>> accesos = new ArrayList<Map<String, String>>();		// regacc: iu y campos de dat
	public final List<Map<String, String>> incidencias = new ArrayList<Map<String, String>>();	// reginc: iu, tipo, texto
	public final Map<String, byte[]> subidos = new LinkedHashMap<String, byte[]>();				// up.php: nombre -> contenido
	public final Map<String, String> pushIds = new LinkedHashMap<String, String>();				// registrar.php: iduser -> gcmid

	private ServidorBradafen(int puerto) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		http.createContext("/", this::atender);

		metodos.put("1xnetlog", this::login);
		metodos.put("regUsuv1", this::registrar);
		metodos.put("desc_n3t", this::desconectar);
		metodos.put("1glignet", this::ligasUsuario);
		metodos.put("getJuegosD", this::juegos);
		metodos.put("check_vs", this::checkVersion);
		metodos.put("check_module", this::checkModulo);
		metodos.put("getEOS", this::equiposOficiales);
		metodos.put("getVeNeDinUsu", this::ligaInfo);
		metodos.put("getFechaHoraAlin", this::fechaAlinear);
		metodos.put("n3tmur0v", this::muro);
		metodos.put("contnew_Not", this::escribirMuro);
		metodos.put("acc_gener_usu", this::accederGeneral);
		metodos.put("getLigsJueg", p -> buscarLigas(p, false));
		metodos.put("getLigsPubPer", p -> buscarLigas(p, true));
		metodos.put("acc_person_pr_usu", p -> accederLiga(p, false));
		metodos.put("acc_person_pub_usu", p -> accederLiga(p, true));
		// --- plantilla, alineación, mercado, clasificación (otro ayudante) ---

		reiniciar();
	}

	/** Arranca el servidor en 127.0.0.1; puerto 0 elige uno libre. */
	public static ServidorBradafen iniciar(int puerto) throws IOException {
		ServidorBradafen s = new ServidorBradafen(puerto);
		s.http.start();
		return s;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void detener() {
		http.stop(0);
	}

	/** Vuelve al estado del seed: sin sesiones ni nada registrado. */
	public synchronized void reiniciar() {
		try {
			String ruta = System.getProperty("bradafen.seed", "stubs/server/seed.json");
			datos = new JSONObject(new String(Files.readAllBytes(Paths.get(ruta)), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("No se puede leer el seed. " + e.getMessage(), e);
		}
		sesiones.clear();
		accesos.clear();
		incidencias.clear();
		subidos.clear();
		pushIds.clear();
		ultimoId = 100000;
		inicio = new Date();
	}

	/** Textos del muro de una liga, del más nuevo al más antiguo. */
	public synchronized List<String> getMensajesMuro(int idLiga) {
		List<String> res = new ArrayList<String>();
		for (JSONObject n : noticias(idLiga)) res.add(n.optString("msg"));
		return res;
	}

	public static void main(String[] args) throws IOException {
		ServidorBradafen s = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.getUrl());
	}

	// ---------------------------------------------------------------- HTTP

	private synchronized void atender(HttpExchange ex) throws IOException {
		try {
			String ruta = ex.getRequestURI().getPath().replaceAll("/+", "/");
			Map<String, String> query = decodificar(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			if (ruta.equals("/wsnet/netp.jsp")) {
				responder(ex, 200, "application/json", StandardCharsets.UTF_8, ws(query.get("mtnet"), formulario(ex)).getBytes(StandardCharsets.UTF_8));
			} else if (ruta.equals("/netsop/") || ruta.equals("/netsop")) {
				responderSop(ex, soporte(formulario(ex)));
			} else if (ruta.equals("/netsop/up.php")) {
				responderSop(ex, subir(ex, query.get("iu")));
			} else if (ruta.startsWith("/netsop/tutorial/")) {
				tutorial(ex, ruta.substring("/netsop/tutorial/".length()));
			} else if (ruta.equals("/netgcm/registrar.php")) {
				responderSop(ex, registrarPush(formulario(ex)));
			} else if (ruta.equals("/estaticos_movil/estaticos.zip")) {
				responder(ex, 200, "application/zip", null, zip());
			} else {
				responder(ex, 404, "text/plain", StandardCharsets.UTF_8, "no encontrado".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			responder(ex, 500, "text/plain", StandardCharsets.UTF_8, ("" + e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void responder(HttpExchange ex, int estado, String tipo, Charset cs, byte[] cuerpo) throws IOException {
		ex.getResponseHeaders().set("Content-Type", cs == null ? tipo : tipo + "; charset=" + cs.name());
		ex.sendResponseHeaders(estado, cuerpo.length);
		OutputStream os = ex.getResponseBody();
		os.write(cuerpo);
		os.close();
	}

	/** Soporte y registro push responden en ISO-8859-15, como los leen NetSoporte y NetGCM. */
	private static void responderSop(HttpExchange ex, JSONObject json) throws IOException {
		Charset cs = Charset.forName("ISO-8859-15");
		responder(ex, 200, "application/json", cs, json.toString().getBytes(cs));
	}

	/** Campos de un formulario url-encoded, en el charset que diga la cabecera (ISO-8859-1 si no dice). */
	private static Map<String, String> formulario(HttpExchange ex) throws IOException {
		Charset cs = StandardCharsets.ISO_8859_1;
		String tipo = ex.getRequestHeaders().getFirst("Content-Type");
		if (tipo != null && tipo.toLowerCase().contains("charset=")) {
			cs = Charset.forName(tipo.substring(tipo.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim());
		}
		return decodificar(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), cs);
	}

	private static Map<String, String> decodificar(String s, Charset cs) {
		Map<String, String> res = new HashMap<String, String>();
		if (s == null || s.isEmpty()) return res;
		for (String par : s.split("&")) {
			int i = par.indexOf('=');
			if (i < 0) res.put(URLDecoder.decode(par, cs), "");
			else res.put(URLDecoder.decode(par.substring(0, i), cs), URLDecoder.decode(par.substring(i + 1), cs));
		}
		return res;
	}

	/** Ejecuta un método del web service y envuelve su valor (o su error) en "respuesta". */
	private String ws(String metodo, Map<String, String> p) throws JSONException {
		JSONObject res = new JSONObject();
		try {
			Metodo m = metodos.get(metodo);
			if (m == null) throw new ErrorWs(98, "Método desconocido: " + metodo);
			res.put("respuesta", m.atender(p));
		} catch (ErrorWs e) {
			res.put("respuesta", new JSONObject().put("error", "" + e.num).put("desc_error", e.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
			res.put("respuesta", new JSONObject().put("error", "97").put("desc_error", "Error interno. " + e));
		}
		return res.toString();
	}

	// ---------------------------------------------------------------- datos y sesión

	/** Objetos de la lista del estado cuyo campo vale valor (todos si campo es null). */
	List<JSONObject> todos(String lista, String campo, Object valor) {
		List<JSONObject> res = new ArrayList<JSONObject>();
		JSONArray a = datos.optJSONArray(lista);
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			if (campo == null || String.valueOf(valor).equals(o.optString(campo))) res.add(o);
		}
		return res;
	}

	JSONObject uno(String lista, String campo, Object valor) {
		List<JSONObject> l = todos(lista, campo, valor);
		return l.isEmpty() ? null : l.get(0);
	}

	JSONObject usuario(int id) {
		return uno("usuarios", "id_usuario", id);
	}

	JSONObject juego(String juego) throws ErrorWs {
		JSONObject j = uno("juegos", "juego", juego);
		if (j == null) throw new ErrorWs(2, "Juego desconocido: " + juego);
		return j;
	}

	/** La liga del parámetro nombre; error 4 si no existe. */
	JSONObject liga(Map<String, String> p, String nombre) throws ErrorWs {
		JSONObject l = uno("ligas", "id_liga", entero(p, nombre));
		if (l == null) throw new ErrorWs(4, "Liga no encontrada");
		return l;
	}

	/** La entrada del usuario en la liga, o null. */
	JSONObject miembro(JSONObject liga, int idUsuario) {
		JSONArray m = liga.optJSONArray("miembros");
		for (int i = 0; i < m.length(); i++) {
			if (m.optJSONObject(i).optInt("id_usuario") == idUsuario) return m.optJSONObject(i);
		}
		return null;
	}

	/** La entrada del usuario de la sesión en la liga id_liga; error 3 si no juega en ella. */
	JSONObject miembro(Map<String, String> p, JSONObject u) throws ErrorWs {
		JSONObject m = miembro(liga(p, "id_liga"), u.optInt("id_usuario"));
		if (m == null) throw new ErrorWs(3, "El usuario no juega en esa liga");
		return m;
	}

	static int entero(Map<String, String> p, String nombre) throws ErrorWs {
		try {
			return Integer.parseInt(("" + p.get(nombre)).trim());
		} catch (NumberFormatException e) {
			throw new ErrorWs(2, "Parámetro incorrecto: " + nombre);
		}
	}

	/** Usuario de la sesión: cpu debe ser una sesión abierta del usuario iu; si no, error 1 (sesión caducada). */
	JSONObject sesion(Map<String, String> p) throws ErrorWs {
		Integer iu = sesiones.get(p.get("cpu"));
		if (iu == null || !String.valueOf(iu).equals(p.get("iu"))) throw new ErrorWs(1, "Sesión no válida");
		return usuario(iu);
	}

	int nuevoId() {
		return ++ultimoId;
	}

	static String ahora(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(d);
	}

	// ---------------------------------------------------------------- acceso y registro

	private Object login(Map<String, String> p) throws Exception {
		JSONObject u = uno("usuarios", "user", p.get("user"));
		String codigo;
		if (u == null || !u.getString("pass").equals(p.get("pass"))) codigo = "-4";
		else if ("denegado".equals(u.getString("estado"))) codigo = "-3";
		else if (!"activo".equals(u.getString("estado"))) codigo = "-2";
		else {
			codigo = UUID.randomUUID().toString().replace("-", "");
			sesiones.put(codigo, u.getInt("id_usuario"));
		}
		boolean ok = codigo.length() > 2;
		JSONObject res = new JSONObject();
		res.put("codigo", codigo);
		res.put("id_usuario", ok ? "" + u.getInt("id_usuario") : "0");
		res.put("juego", ok ? u.getString("juego") : "" + p.get("juego"));
		res.put("nombre", ok ? u.getString("nombre") : "");
		res.put("nombre_equipo", ok ? u.getString("nombre_equipo") : "");
		res.put("quitar_publi", ok && u.getBoolean("quitar_publi"));
		return res;
	}

	/** Alta: 1 correcto, 0 incorrecto, 2 usuario o email ya usados. El usuario nuevo queda activo y sin ligas. */
	private Object registrar(Map<String, String> p) throws Exception {
		JSONObject j = juego(p.get("juego"));
		String user = "" + p.get("user"), email = "" + p.get("email");
		int userOk = !user.matches("[A-Za-z0-9_.-]{4,20}") ? 0 : tomado("user", user) ? 2 : 1;
		int emailOk = !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? 0 : tomado("email", email) ? 2 : 1;
		int nombreOk = ("" + p.get("nombre")).trim().isEmpty() ? 0 : 1;
		int equipoOk = ("" + p.get("nombre_equipo")).trim().isEmpty() ? 0 : 1;
		int fechaOk = 0;
		try {
			SimpleDateFormat f = new SimpleDateFormat("d/M/yyyy");
			f.setLenient(false);
			if (f.parse("" + p.get("fecha_nac")).before(new Date())) fechaOk = 1;
		} catch (ParseException e) {
		}
		boolean total = userOk == 1 && emailOk == 1 && nombreOk == 1 && equipoOk == 1 && fechaOk == 1
				&& ("" + p.get("pass")).length() >= 6;
		JSONObject res = new JSONObject();
		res.put("proceso_total_correcto", total ? 1 : 0);
		res.put("user_correcto", userOk);
		res.put("email_correcto", emailOk);
		res.put("nombre_correcto", nombreOk);
		res.put("nombre_equipo_correcto", equipoOk);
		res.put("fecha_nac_correcto", fechaOk);
		if (total) {
			JSONObject u = new JSONObject();
			u.put("id_usuario", nuevoId());
			u.put("user", user);
			u.put("pass", p.get("pass"));
			u.put("email", email);
			u.put("nombre", p.get("nombre"));
			u.put("nombre_equipo", p.get("nombre_equipo"));
			u.put("fecha_nac", p.get("fecha_nac"));
			u.put("juego", j.getString("juego"));
			u.put("estado", "activo");
			u.put("quitar_publi", false);
			u.put("netcreditos", 0);
			datos.getJSONArray("usuarios").put(u);
			res.put("id_usuario", u.getInt("id_usuario"));
		}
		return res;
	}

	private boolean tomado(String campo, String valor) {
		for (JSONObject u : todos("usuarios", null, null)) {
			if (valor.equalsIgnoreCase(u.optString(campo))) return true;
		}
		return false;
	}

	private Object desconectar(Map<String, String> p) throws Exception {
		sesion(p);
		sesiones.remove(p.get("cpu"));
		return 1;
	}
	// ---------------------------------------------------------------- marco: ligas, juegos, cabecera, muro

	private Object ligasUsuario(Map<String, String> p) throws Exception {
		int iu = sesion(p).getInt("id_usuario");
		JSONArray res = new JSONArray();
		for (JSONObject l : todos("ligas", null, null)) {
			if (miembro(l, iu) == null) continue;
			JSONObject o = new JSONObject();
			for (String k : new String[] {"id_liga", "nombre", "tipo", "general", "torneo", "pro", "cerrada", "juego"}) o.put(k, l.get(k));
			res.put(o);
		}
		return res;
	}

	private Object juegos(Map<String, String> p) throws Exception {
		sesion(p);
		JSONArray res = new JSONArray();
		for (JSONObject j : todos("juegos", null, null)) {
			res.put(new JSONObject().put("juego", j.getString("juego")).put("fecha_ultima_act", j.getString("fecha_ultima_act")));
		}
		return res;
	}

	/** allow, o advice/deny si la versión enviada es menor que la del seed; sin versión numérica no se comprueba. */
	private Object checkVersion(Map<String, String> p) throws Exception {
		JSONObject j = null;
		for (JSONObject o : todos("juegos", null, null)) {
			if (o.getString("juego").equalsIgnoreCase(p.get("juego"))) j = o;
		}
		if (j == null) throw new ErrorWs(2, "Juego desconocido: " + p.get("juego"));
		String operacion = "allow", mensaje = "";
		try {
			int vs = Integer.parseInt(p.get("vs"));
			if (vs < j.getInt("vs_minima")) {
				operacion = "deny";
				mensaje = j.getString("mensaje_deny");
			} else if (vs < j.getInt("vs_aviso")) {
				operacion = "advice";
				mensaje = j.getString("mensaje_advice");
			}
		} catch (NumberFormatException e) {
		}
		return chequeo("" + p.get("vs"), p, operacion, mensaje);
	}

	private JSONObject chequeo(String vs, Map<String, String> p, String operacion, String mensaje) throws JSONException {
		JSONObject res = new JSONObject();
		res.put("id_checkvs", nuevoId());
		res.put("vs", vs);
		res.put("plataforma", "" + p.get("plataforma"));
		res.put("operacion", operacion);
		res.put("idioma", "" + p.get("idioma"));
		res.put("mensaje", mensaje);
		return res;
	}

	/** La regla del seed para el módulo (allow si no tiene). */
	private Object checkModulo(Map<String, String> p) throws Exception {
		sesion(p);
		JSONObject regla = datos.getJSONObject("modulos").optJSONObject("" + p.get("modulo"));
		if (regla == null) return chequeo("", p, "allow", "");
		return chequeo("", p, regla.getString("operacion"), regla.optString("mensaje"));
	}

	private Object equiposOficiales(Map<String, String> p) throws Exception {
		sesion(p);
		juego(p.get("juego"));
		JSONArray res = new JSONArray();
		for (JSONObject e : todos("equipos", "juego", p.get("juego"))) {
			res.put(new JSONObject().put("id_equipo_oficial", e.getInt("id_equipo_oficial")).put("nombre", e.getString("nombre")));
		}
		return res;
	}

	/** [dinero disponible, valor del equipo (suma de valor_mercado de su plantilla), netcreditos]. */
	private Object ligaInfo(Map<String, String> p) throws Exception {
		JSONObject u = sesion(p);
		JSONObject m = miembro(p, u);
		return new JSONArray().put(m.getInt("dinero")).put(valorEquipo(m)).put(u.getInt("netcreditos"));
	}

	int valorEquipo(JSONObject miembro) {
		int valor = 0;
		JSONArray js = miembro.optJSONArray("jugadores");
		for (int i = 0; js != null && i < js.length(); i++) {
			JSONObject j = uno("jugadores", "id_jugador", js.optInt(i));
			if (j != null) valor += j.optInt("valor_mercado");
		}
		return valor;
	}

	/** Hora del servidor y cierre de la alineación: horas_para_alinear del juego desde que se cargó el seed. */
	private Object fechaAlinear(Map<String, String> p) throws Exception {
		sesion(p);
		JSONObject j = juego(p.get("juego"));
		Date cierre = new Date(inicio.getTime() + j.getLong("horas_para_alinear") * 3600000L);
		return new JSONObject().put("fecha_servidor", ahora(new Date())).put("fecha_alinear", ahora(cierre));
	}

	private List<JSONObject> noticias(int idLiga) {
		List<JSONObject> res = todos("noticias", "id_liga", idLiga);
		Collections.reverse(res);
		return res;
	}

	private Object muro(Map<String, String> p) throws Exception {
		miembro(p, sesion(p));
		JSONArray res = new JSONArray();
		for (JSONObject n : noticias(entero(p, "id_liga"))) {
			JSONObject autor = usuario(n.getInt("id_usuario"));
			JSONObject o = new JSONObject();
			for (String k : new String[] {"id_noticia", "fecha", "asunto", "msg", "id_usuario"}) o.put(k, n.get(k));
			o.put("nombre_usuario", autor == null ? "" : autor.getString("user"));
			res.put(o);
		}
		return res;
	}

	/** Guarda el mensaje en el muro de la liga: 1; -2 si no se puede (texto vacío). */
	private Object escribirMuro(Map<String, String> p) throws Exception {
		JSONObject u = sesion(p);
		miembro(p, u);
		String msg = p.get("msg");
		if (msg == null || msg.trim().isEmpty()) return -2;
		JSONObject n = new JSONObject();
		n.put("id_noticia", nuevoId());
		n.put("id_liga", entero(p, "id_liga"));
		n.put("fecha", ahora(new Date()));
		n.put("asunto", "" + p.get("asunto"));
		n.put("msg", msg);
		n.put("id_usuario", u.getInt("id_usuario"));
		datos.getJSONArray("noticias").put(n);
		return 1;
	}

	// ---------------------------------------------------------------- perfil: acceso a ligas

	/** Entra en la liga general del juego: id de la entrada nueva, o -1 si ya estaba. */
	private Object accederGeneral(Map<String, String> p) throws Exception {
		JSONObject u = sesion(p);
		JSONObject j = juego(p.get("juego"));
		for (JSONObject l : todos("ligas", "juego", j.getString("juego"))) {
			if (!l.getBoolean("general")) continue;
			if (miembro(l, u.getInt("id_usuario")) != null) return -1;
			return apuntar(l, u, j);
		}
		throw new ErrorWs(4, "El juego no tiene liga general");
	}

	/** Nueva entrada del usuario en la liga, con el dinero inicial del juego y la plantilla vacía. */
	private int apuntar(JSONObject liga, JSONObject u, JSONObject juego) throws JSONException {
		JSONObject m = new JSONObject();
		m.put("id", nuevoId());
		m.put("id_usuario", u.getInt("id_usuario"));
		m.put("dinero", juego.getInt("dinero_inicial"));
		m.put("jugadores", new JSONArray());
		liga.getJSONArray("miembros").put(m);
		return m.getInt("id");
	}

	static boolean esPublica(JSONObject liga) {
		return liga.optString("tipo").endsWith("Publica");
	}

	static boolean esPersonal(JSONObject liga) {
		return !liga.optBoolean("general") && !liga.optBoolean("torneo");
	}

	/** Ligas privadas o públicas del juego, pro o básicas, cuyo nombre contiene el texto pc: [{id_liga, nombre}]. */
	private Object buscarLigas(Map<String, String> p, boolean publica) throws Exception {
		sesion(p);
		juego(p.get("juego"));
		boolean pro = "1".equals(p.get("pro"));
		String pc = ("" + p.get("pc")).trim().toLowerCase();
		JSONArray res = new JSONArray();
		for (JSONObject l : todos("ligas", "juego", p.get("juego"))) {
			if (esPersonal(l) && esPublica(l) == publica && l.getBoolean("pro") == pro && l.getString("nombre").toLowerCase().contains(pc)) {
				res.put(new JSONObject().put("id_liga", l.getInt("id_liga")).put("nombre", l.getString("nombre")));
			}
		}
		return res;
	}

	/** 1 dentro, 2 ya era miembro, 0 contraseña incorrecta, 3 liga llena, 7 liga cerrada, 8 liga ya comenzada. */
	private Object accederLiga(Map<String, String> p, boolean publica) throws Exception {
		JSONObject u = sesion(p);
		JSONObject j = juego(p.get("juego"));
		JSONObject l = liga(p, "id_liga_destino");
		if (!esPersonal(l) || esPublica(l) != publica || !l.getString("juego").equals(j.getString("juego"))) throw new ErrorWs(4, "Liga no encontrada");
		if (miembro(l, u.getInt("id_usuario")) != null) return 2;
		if (!publica && !l.getString("pass").equals(p.get("pass"))) return 0;
		if (l.getInt("max_usuarios") > 0 && l.getJSONArray("miembros").length() >= l.getInt("max_usuarios")) return 3;
		if (l.getBoolean("cerrada")) return 7;
		if (l.getBoolean("comenzada")) return 8;
		apuntar(l, u, j);
		return 1;
	}

	// ---------------------------------------------------------------- soporte, push, tutorial, estáticos

	private static JSONObject errorSop(int num, String desc) throws JSONException {
		return new JSONObject().put("error", num).put("error_desc", desc);
	}

	/** Servicio de soporte: campo op (regacc, getdebug, reginc) y dat "k=v;k=v". */
	private JSONObject soporte(Map<String, String> p) throws Exception {
		String iu = "" + p.get("iu"), op = "" + p.get("op");
		Map<String, String> dat = new LinkedHashMap<String, String>();
		dat.put("iu", iu);
		// un ';' separa campos solo si le sigue "clave=", para que el texto de una incidencia pueda llevarlo
		for (String par : ("" + p.get("dat")).split(";(?=[A-Za-z_]+=)")) {
			int i = par.indexOf('=');
			if (i > 0) dat.put(par.substring(0, i), par.substring(i + 1));
		}
		if ("regacc".equals(op)) {
			Integer sesionDe = sesiones.get(dat.get("cpu"));
			if (sesionDe == null || !iu.equals("" + sesionDe)) return errorSop(1, "Acceso sin sesión válida");
			accesos.add(dat);
			return new JSONObject().put("respuesta", accesos.size());
		} else if ("getdebug".equals(op)) {
			JSONArray res = new JSONArray();
			for (JSONObject d : todos("debug", "id_usuario", "")) res.put(d);
			if (!iu.isEmpty()) for (JSONObject d : todos("debug", "id_usuario", iu)) res.put(d);
			return new JSONObject().put("respuesta", res);
		} else if ("reginc".equals(op)) {
			if (dat.get("texto") == null || dat.get("texto").trim().isEmpty()) return errorSop(2, "Incidencia sin texto");
			incidencias.add(dat);
			return new JSONObject().put("respuesta", incidencias.size());
		}
		return errorSop(9, "Operación desconocida: " + op);
	}

	/** up.php?iu=: guarda la parte "file" de un multipart con el nombre de archivo enviado. */
	private JSONObject subir(HttpExchange ex, String iu) throws Exception {
		if (iu == null || uno("usuarios", "id_usuario", iu.trim()) == null) return errorSop(1, "Usuario desconocido");
		String tipo = "" + ex.getRequestHeaders().getFirst("Content-Type");
		int b = tipo.indexOf("boundary=");
		if (b < 0) return errorSop(2, "Falta el archivo");
		String limite = "--" + tipo.substring(b + 9).split(";")[0].replace("\"", "").trim();
		// ISO-8859-1 pasa cada byte a un carácter y vuelta, así el contenido binario no cambia
		String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String parte : cuerpo.split(Pattern.quote(limite))) {
			int fin = parte.indexOf("\r\n\r\n");
			if (fin < 0) continue;
			Matcher m = Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"").matcher(parte.substring(0, fin));
			if (!m.find() || m.group(1).isEmpty()) continue;
			String contenido = parte.substring(fin + 4);
			if (contenido.endsWith("\r\n")) contenido = contenido.substring(0, contenido.length() - 2);
			subidos.put(m.group(1), contenido.getBytes(StandardCharsets.ISO_8859_1));
			return new JSONObject().put("respuesta", 1);
		}
		return errorSop(2, "Falta el archivo");
	}

	private JSONObject registrarPush(Map<String, String> p) throws Exception {
		if (!"bradafen".equals(p.get("app"))) return errorSop(2, "Aplicación desconocida");
		if (uno("usuarios", "id_usuario", p.get("iduser")) == null) return errorSop(1, "Usuario desconocido");
		if (p.get("gcmid") == null || p.get("gcmid").isEmpty()) return errorSop(3, "Falta el id de registro");
		pushIds.put(p.get("iduser"), p.get("gcmid"));
		return new JSONObject().put("respuesta", 1);
	}

	private static final Map<String, String> TUTORIAL = Map.of(
			"juego", "Cómo se juega", "iu", "La aplicación", "tiposjuego", "Tipos de juego",
			"liga_general", "Liga general", "liga_basica", "Liga básica", "liga_pro", "Liga pro", "torneo", "Torneos");

	/** tutorial_<apartado>.html: una página sencilla que nombra su apartado. */
	private static void tutorial(HttpExchange ex, String pagina) throws IOException {
		Matcher m = Pattern.compile("tutorial_(\\w+)\\.html").matcher(pagina);
		String titulo = m.matches() ? TUTORIAL.get(m.group(1)) : null;
		if (titulo == null) {
			responder(ex, 404, "text/plain", StandardCharsets.UTF_8, "no encontrado".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + titulo + "</title></head>"
				+ "<body><h1 id=\"" + m.group(1) + "\">" + titulo + "</h1><p>Tutorial: " + titulo + ".</p></body></html>";
		responder(ex, 200, "text/html", StandardCharsets.UTF_8, html.getBytes(StandardCharsets.UTF_8));
	}

	/** estaticos.zip: una bandera por juego y una chapa por equipo oficial, con la entrada de cada carpeta antes de sus archivos. */
	private byte[] zip() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		List<JSONObject> juegos = todos("juegos", null, null);
		zip.putNextEntry(new ZipEntry("juegos/"));
		for (int i = 0; i < juegos.size(); i++) {
			entradaPng(zip, "juegos/icon_flag_" + juegos.get(i).optString("juego") + ".png", Color.getHSBColor(i * 0.3f, 0.7f, 0.9f));
		}
		zip.putNextEntry(new ZipEntry("chapas/"));
		for (JSONObject j : juegos) {
			zip.putNextEntry(new ZipEntry("chapas/" + j.optString("juego") + "/"));
			for (JSONObject e : todos("equipos", "juego", j.optString("juego"))) {
				int id = e.optInt("id_equipo_oficial");
				entradaPng(zip, "chapas/" + j.optString("juego") + "/equipo_" + id + ".png", Color.getHSBColor(id * 0.17f, 0.6f, 0.8f));
			}
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static void entradaPng(ZipOutputStream zip, String nombre, Color color) throws IOException {
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++) img.setRGB(x, y, color.getRGB());
		zip.putNextEntry(new ZipEntry(nombre));
		ImageIO.write(img, "png", zip);
	}

	// ---------------------------------------------------------------- plantilla, alineación, mercado, clasificación (otro ayudante)
}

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
import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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
	// Para los tests: métodos del web service que responden con un 500, y el zip que se sirve en lugar del de estáticos
	public final Set<String> fallos = new HashSet<String>();
	public byte[] estaticos;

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
		// --- plantilla, alineación, mercado, clasificación ---
		metodos.put("getformligus", p -> formacion(miembro(p, sesion(p))));
		metodos.put("modforms", this::cambiarFormacion);
		metodos.put("getforms", p -> { sesion(p); return datos.getJSONArray("formaciones"); });
		metodos.put("equ_njugs", this::plantilla);
		metodos.put("getSupAct", this::suplentes);
		metodos.put("getNivPer", p -> objeto(miembro(p, sesion(p)), "personal").optInt("" + p.get("personal")));
		metodos.put("ali_ne_n3t2", this::guardarAlineacion);
		metodos.put("net_sacar_merc_jug", this::sacarMercado);
		metodos.put("vend_n3t", this::vender);
		metodos.put("search_jug_n3t21", this::buscarJugadores);
		metodos.put("compd_n3t", this::comprar);
		metodos.put("getMercLig", this::mercado);
		metodos.put("net_hacer_oferta_p", this::ofertar);
		metodos.put("net_quit_of", this::quitarOferta);
		metodos.put("getJorns1", this::jornadas);
		metodos.put("n3tclas13", this::clasificacion);
		metodos.put("getEquipRival", this::equipoRival);
		metodos.put("2xgetl1", this::ultimaLiga);
		metodos.put("reg_lig_net_per", this::crearLiga);
		metodos.put("getDinUsu", p -> miembro(p, sesion(p)).getInt("dinero"));
		metodos.put("getVEUs", p -> valorEquipo(miembro(p, sesion(p))));
		metodos.put("getNetUs", p -> sesion(p).getInt("netcreditos"));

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
		fallos.clear();
		estaticos = null;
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
			if (ruta.equals("/wsnet/netp.jsp") && fallos.contains(query.get("mtnet"))) {
				responder(ex, 500, "text/plain", StandardCharsets.UTF_8, "fallo".getBytes(StandardCharsets.UTF_8));
			} else if (ruta.equals("/wsnet/netp.jsp")) {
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
				responder(ex, 200, "application/zip", null, estaticos != null ? estaticos : zip());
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

	/** Hora del servidor y cierre de la alineación: horas_para_alinear del juego desde que se cargó el seed ("-" si el juego no las tiene). */
	private Object fechaAlinear(Map<String, String> p) throws Exception {
		sesion(p);
		JSONObject j = juego(p.get("juego"));
		Date cierre = new Date(inicio.getTime() + j.optLong("horas_para_alinear") * 3600000L);
		return new JSONObject().put("fecha_servidor", ahora(new Date())).put("fecha_alinear", j.has("horas_para_alinear") ? ahora(cierre) : "-");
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

	/** Tipos que lee la app (MLiga, LigasAdapter): "Publica" y "Pro Pública". */
	static boolean esPublica(JSONObject liga) {
		return liga.optString("tipo").matches(".*P[uú]blica");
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

	// ---------------------------------------------------------------- plantilla, alineación, mercado, clasificación

	private static final Pattern SEL = Pattern.compile("sel(sup|por|def|cen|del|ent)_(\\d+)");
	private static final List<String> LINEAS = Arrays.asList("sup", "por", "def", "cen", "del", "ent");	// índice = id_posicion (0: banquillo)

	/** El objeto o[k], creado vacío si no está. */
	static JSONObject objeto(JSONObject o, String k) throws JSONException {
		if (o.optJSONObject(k) == null) o.put(k, new JSONObject());
		return o.getJSONObject(k);
	}

	/** Quita de la lista el elemento igual a o (un id o el mismo objeto). */
	static void quitar(JSONArray a, Object o) {
		for (int i = a.length() - 1; i >= 0; i--) if (o.equals(a.opt(i))) a.remove(i);
	}

	static int total(JSONObject jugador) {
		JSONObject ps = jugador.optJSONObject("puntos");
		int res = 0;
		for (Iterator<String> it = ps.keys(); it.hasNext();) res += ps.optInt(it.next());
		return res;
	}

	/** Jugadores de los equipos oficiales del juego. */
	List<JSONObject> jugadoresDe(String juego) {
		List<JSONObject> res = new ArrayList<JSONObject>();
		for (JSONObject e : todos("equipos", "juego", juego)) res.addAll(todos("jugadores", "id_equipo_oficial", e.optInt("id_equipo_oficial")));
		return res;
	}

	/** El jugador id (texto) si es de la plantilla del miembro; si no, null. */
	JSONObject suyo(JSONObject m, String id) {
		JSONArray js = m.optJSONArray("jugadores");
		for (int i = 0; i < js.length(); i++) {
			if (("" + js.optInt(i)).equals(("" + id).trim())) return uno("jugadores", "id_jugador", js.optInt(i));
		}
		return null;
	}

	/** La entrada de mercado del jugador puesta por el propietario en la liga, o null. */
	JSONObject enMercado(int idLiga, int idJugador, int idPropietario) {
		for (JSONObject e : todos("mercado", "id_liga", idLiga)) {
			if (e.optInt("id_jugador") == idJugador && e.optInt("id_propietario") == idPropietario) return e;
		}
		return null;
	}

	/** Un jugador como lo lee WSBradafen: puntos de la temporada y de la jornada (0: la última calculada del juego de la liga). */
	JSONObject jugadorWs(JSONObject liga, JSONObject m, JSONObject j, int hueco, int jornada) throws JSONException {
		JSONObject o = new JSONObject();
		for (String k : new String[] {"id_jugador", "Nombre", "nacionalidad", "fecha_nacimiento", "id_equipo_oficial", "id_posicion", "valor_mercado", "id_estado"}) o.put(k, j.get(k));
		int ultima = 0;
		for (JSONObject jor : todos("jornadas", "juego", liga.getString("juego"))) {
			if (jor.getBoolean("calculada")) ultima = Math.max(ultima, jor.getInt("id_jornada"));
		}
		String puntos = "" + j.getJSONObject("puntos").optInt("" + (jornada == 0 ? ultima : jornada));
		o.put("puntos_actuales", total(j));
		o.put("pos_alineado", hueco);
		o.put("puntos_jornada", puntos);
		o.put("puntos_ultima_jornada", puntos);
		if (m != null) {
			o.put("valor_compra", objeto(m, "compras").optInt("" + j.getInt("id_jugador"), j.getInt("valor_mercado")));
			o.put("esta_a_la_venta", enMercado(liga.getInt("id_liga"), j.getInt("id_jugador"), m.getInt("id_usuario")) != null);
		}
		return o;
	}

	/** Un usuario como MUser, sin código de sesión; null es el propio juego ("Net-Liga"). */
	static JSONObject usuarioWs(JSONObject u, String juego) throws JSONException {
		JSONObject o = new JSONObject().put("codigo", "").put("juego", juego);
		o.put("id_usuario", u == null ? 0 : u.getInt("id_usuario"));
		o.put("nombre", u == null ? "Net-Liga" : u.getString("nombre"));
		o.put("nombre_equipo", u == null ? "Net-Liga" : u.getString("nombre_equipo"));
		return o;
	}

	/** Alineados de un miembro (id -> hueco en su línea), sin suplentes: los de ahora (jornada 0) o los de una jornada jugada, por orden en su línea. */
	Map<Integer, Integer> alineados(JSONObject m, int jornada) throws JSONException {
		Map<Integer, Integer> res = new LinkedHashMap<Integer, Integer>();
		JSONObject a = objeto(m, "alineacion");
		JSONArray ks = a.names();
		for (int i = 0; jornada == 0 && ks != null && i < ks.length(); i++) {
			if (!ks.getString(i).startsWith("selsup_")) res.put(a.getInt(ks.getString(i)), Integer.parseInt(ks.getString(i).substring(7)));
		}
		JSONArray js = objeto(m, "alineaciones").optJSONArray("" + jornada);
		int[] enLinea = new int[6];
		for (int i = 0; js != null && i < js.length(); i++) {
			res.put(js.getInt(i), ++enLinea[uno("jugadores", "id_jugador", js.getInt(i)).getInt("id_posicion")]);
		}
		return res;
	}

	/** Puntos de un miembro en la jornada (sus alineados en ella), o en la temporada (jornada 0: todas las calculadas). */
	int puntos(JSONObject liga, JSONObject m, int jornada) throws JSONException {
		int res = 0;
		for (JSONObject jor : todos("jornadas", "juego", liga.getString("juego"))) {
			int id = jor.getInt("id_jornada");
			if (jornada != 0 ? id != jornada : !jor.getBoolean("calculada")) continue;
			for (int j : alineados(m, id).keySet()) res += uno("jugadores", "id_jugador", j).getJSONObject("puntos").optInt("" + id);
		}
		return res;
	}

	String formacion(JSONObject m) throws JSONException {
		return m.optString("formacion", datos.getJSONArray("formaciones").getString(0));
	}

	/** 1 y se guarda si "d-m-f" es una de las formaciones; si no, 0. */
	private Object cambiarFormacion(Map<String, String> p) throws Exception {
		JSONObject m = miembro(p, sesion(p));
		String f = entero(p, "for_def") + "-" + entero(p, "for_cen") + "-" + entero(p, "for_del");
		JSONArray fs = datos.getJSONArray("formaciones");
		for (int i = 0; i < fs.length(); i++) {
			if (fs.getString(i).equals(f)) {
				m.put("formacion", f);
				return 1;
			}
		}
		return 0;
	}

	/** La plantilla, cada jugador con su hueco en la alineación (0 si no es titular ni entrenador alineado). */
	private Object plantilla(Map<String, String> p) throws Exception {
		JSONObject liga = liga(p, "id_liga");
		JSONObject m = miembro(p, sesion(p));
		Map<Integer, Integer> al = alineados(m, 0);
		JSONArray js = m.getJSONArray("jugadores"), res = new JSONArray();
		for (int i = 0; i < js.length(); i++) {
			res.put(jugadorWs(liga, m, uno("jugadores", "id_jugador", js.getInt(i)), al.containsKey(js.getInt(i)) ? al.get(js.getInt(i)) : 0, 0));
		}
		return res;
	}

	/** Un puesto por cada suplente que admite la liga (campo suplentes): director_tecnico = puesto (1..), jug con id 0 si está libre. */
	private Object suplentes(Map<String, String> p) throws Exception {
		JSONObject liga = liga(p, "id_liga");
		JSONObject m = miembro(p, sesion(p));
		JSONArray res = new JSONArray();
		for (int s = 0; s < liga.optInt("suplentes"); s++) {
			JSONObject j = uno("jugadores", "id_jugador", objeto(m, "alineacion").optInt("selsup_" + s));
			res.put(new JSONObject().put("director_tecnico", s + 1).put("jug", j == null ? new JSONObject().put("id_jugador", 0) : jugadorWs(liga, m, j, 0, 0)));
		}
		return res;
	}

	/** Guarda los sel*_ enviados si todos son de su plantilla, de su línea, sin repetir y caben en la formación y la liga;
	 *  si no, error 1 y queda la alineación anterior. Responde lo guardado por líneas. */
	private Object guardarAlineacion(Map<String, String> p) throws Exception {
		JSONObject liga = liga(p, "id_liga");
		JSONObject m = miembro(p, sesion(p));
		String[] f = formacion(m).split("-");
		int[] caben = {liga.optInt("suplentes"), 1, Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), liga.getBoolean("pro") ? 1 : 0};
		JSONObject nueva = new JSONObject();
		Set<Integer> usados = new HashSet<Integer>();
		int error = 0;
		for (Map.Entry<String, String> e : p.entrySet()) {
			Matcher s = SEL.matcher(e.getKey());
			if (!s.matches()) continue;
			int linea = LINEAS.indexOf(s.group(1)), hueco = Integer.parseInt(s.group(2)) + (linea == 0 ? 1 : 0);
			JSONObject j = suyo(m, e.getValue());
			if (j == null || hueco < 1 || hueco > caben[linea] || (linea > 0 && j.getInt("id_posicion") != linea) || !usados.add(j.getInt("id_jugador"))) error = 1;
			else nueva.put(e.getKey(), j.getInt("id_jugador"));
		}
		if (error == 0) m.put("alineacion", nueva);
		JSONArray[] lineas = new JSONArray[LINEAS.size()];
		for (int i = 0; i < lineas.length; i++) lineas[i] = new JSONArray();
		JSONObject a = objeto(m, "alineacion");
		JSONArray ks = a.names();
		for (int i = 0; ks != null && i < ks.length(); i++) {
			int linea = LINEAS.indexOf(ks.getString(i).substring(3, 6));
			lineas[linea].put(jugadorWs(liga, m, uno("jugadores", "id_jugador", a.getInt(ks.getString(i))), linea == 0 ? 0 : Integer.parseInt(ks.getString(i).substring(7)), 0));
		}
		JSONObject res = new JSONObject();
		res.put("num_alineados", lineas[1].length() + lineas[2].length() + lineas[3].length() + lineas[4].length());
		res.put("suplentes_valido", error == 0);
		res.put("motivado_guardado", false);
		res.put("error", error);
		String[] nombres = {"suplentes", "porteros", "defensas", "centros", "delanteros", "entrenadores"};
		for (int i = 0; i < lineas.length; i++) res.put(nombres[i], lineas[i]);
		res.put("motivados", new JSONArray());
		return res;
	}

	/** Pone un jugador suyo en el mercado de una liga personal: id de la entrada; -2 si el precio no llega a su valor; -1 si no se puede. */
	private Object sacarMercado(Map<String, String> p) throws Exception {
		JSONObject u = sesion(p);
		JSONObject liga = liga(p, "id_liga");
		JSONObject j = suyo(miembro(p, u), p.get("id_jugador"));
		if (j == null || !esPersonal(liga) || enMercado(liga.getInt("id_liga"), j.getInt("id_jugador"), u.getInt("id_usuario")) != null) return -1;
		int precio;
		try {
			precio = entero(p, "cantidad_ideal");
		} catch (ErrorWs e) {
			return -2;
		}
		if (precio < j.getInt("valor_mercado")) return -2;
		JSONObject e = new JSONObject();
		e.put("id_mercado", nuevoId());
		e.put("id_liga", liga.getInt("id_liga"));
		e.put("id_jugador", j.getInt("id_jugador"));
		e.put("id_propietario", u.getInt("id_usuario"));
		e.put("desde", ahora(new Date()));
		e.put("cantidad_inicial", precio);
		e.put("ojeador", false);
		datos.getJSONArray("mercado").put(e);
		return e.getInt("id_mercado");
	}

	/** Vende un jugador suyo por su valor de mercado: sale de la plantilla, la alineación y el mercado (con sus ofertas). Código 2 si no es suyo. */
	private Object vender(Map<String, String> p) throws Exception {
		JSONObject u = sesion(p);
		JSONObject liga = liga(p, "id_liga");
		JSONObject m = miembro(p, u);
		JSONObject j = suyo(m, p.get("id_jugador"));
		if (j == null) return new JSONObject().put("codigo_respuesta", 2).put("respuesta", 0);
		int id = j.getInt("id_jugador"), precio = j.getInt("valor_mercado");
		quitar(m.getJSONArray("jugadores"), id);
		JSONObject a = objeto(m, "alineacion");
		JSONArray ks = a.names();
		for (int i = 0; ks != null && i < ks.length(); i++) if (a.getInt(ks.getString(i)) == id) a.remove(ks.getString(i));
		JSONObject e = enMercado(liga.getInt("id_liga"), id, u.getInt("id_usuario"));
		if (e != null) {
			quitar(datos.getJSONArray("mercado"), e);
			for (JSONObject of : todos("ofertas", "id_mercado", e.getInt("id_mercado"))) quitar(datos.getJSONArray("ofertas"), of);
		}
		m.put("dinero", m.getInt("dinero") + precio);
		return new JSONObject().put("codigo_respuesta", 0).put("respuesta", precio);
	}

	/** Filtro numérico opcional: 0 si no viene o viene vacío. */
	static int filtro(Map<String, String> p, String nombre) throws ErrorWs {
		return p.get(nombre) == null || p.get(nombre).trim().isEmpty() ? 0 : entero(p, nombre);
	}

	/** Jugadores del juego de la liga por posición (0 todas; sin entrenadores en general y torneo), equipo (0 todos) y dinero,
	 *  en el orden de mercado_orden: 1 valor mayor a menor, 2 valor menor a mayor, 3 puntos, 4 nombre. */
	private Object buscarJugadores(Map<String, String> p) throws Exception {
		JSONObject liga = liga(p, "id_liga");
		miembro(p, sesion(p));
		int pos = filtro(p, "id_posicion"), eq = filtro(p, "id_equipo_oficial"), desde = filtro(p, "desde_dinero"), hasta = filtro(p, "hasta_dinero");
		int orden = entero(p, "orden");
		List<JSONObject> lista = new ArrayList<JSONObject>();
		for (JSONObject j : jugadoresDe(liga.getString("juego"))) {
			int jp = j.getInt("id_posicion"), valor = j.getInt("valor_mercado");
			if (pos != 0 ? jp != pos : jp == 5 && !esPersonal(liga)) continue;
			if ((eq != 0 && j.getInt("id_equipo_oficial") != eq) || valor < desde || (hasta != 0 && valor > hasta)) continue;
			lista.add(j);
		}
		Collator nombres = Collator.getInstance(new Locale("es"));
		lista.sort(orden == 4 ? Comparator.comparing((JSONObject j) -> j.optString("Nombre"), nombres)
				: Comparator.comparingInt((JSONObject j) -> orden == 3 ? -total(j) : orden == 2 ? j.optInt("valor_mercado") : -j.optInt("valor_mercado")));
		JSONArray res = new JSONArray();
		for (JSONObject j : lista) res.put(jugadorWs(liga, null, j, 0, 0));
		return res;
	}

	/** Compra directa por su valor de mercado: el precio; -1 jugador desconocido, -2 sin dinero, -3 plantilla llena, -4 ya es suyo (CODES.md). */
	private Object comprar(Map<String, String> p) throws Exception {
		JSONObject liga = liga(p, "id_liga");
		JSONObject m = miembro(p, sesion(p));
		JSONObject j = null;
		for (JSONObject o : jugadoresDe(liga.getString("juego"))) if (("" + o.getInt("id_jugador")).equals(p.get("id_jugador"))) j = o;
		if (j == null) return -1;
		if (suyo(m, p.get("id_jugador")) != null) return -4;
		if (m.getJSONArray("jugadores").length() >= datos.getInt("max_jugadores_plantilla")) return -3;
		int precio = j.getInt("valor_mercado");
		if (m.getInt("dinero") < precio) return -2;
		m.getJSONArray("jugadores").put(j.getInt("id_jugador"));
		m.put("dinero", m.getInt("dinero") - precio);
		objeto(m, "compras").put("" + j.getInt("id_jugador"), precio);
		return precio;
	}

	/** El mercado de la liga: cada entrada con su jugador, propietario, objetivo y la oferta del usuario (ceros si no tiene). */
	private Object mercado(Map<String, String> p) throws Exception {
		JSONObject u = sesion(p);
		JSONObject liga = liga(p, "id_liga");
		miembro(p, u);
		JSONArray res = new JSONArray();
		for (JSONObject e : todos("mercado", "id_liga", liga.getInt("id_liga"))) {
			int idProp = e.getInt("id_propietario"), idJug = e.getInt("id_jugador");
			JSONObject o = new JSONObject();
			o.put("jug", jugadorWs(liga, miembro(liga, idProp), uno("jugadores", "id_jugador", idJug), 0, 0));
			o.put("id_mercado", e.getInt("id_mercado"));
			o.put("id_liga", liga.getInt("id_liga"));
			o.put("propietario", usuarioWs(usuario(idProp), liga.getString("juego")));
			o.put("desde", e.getString("desde"));
			o.put("cantidad_inicial", e.getInt("cantidad_inicial"));
			o.put("ojeador", e.optBoolean("ojeador"));
			JSONObject ob = objeto(e, "objetivo");
			o.put("objetivo", new JSONObject().put("id_vendedor", idProp).put("id_objetivo", ob.optInt("id_objetivo")).put("objetivo", ob.optString("objetivo"))
					.put("porcentaje", ob.optInt("porcentaje")).put("porcentaje_puntos", ob.optInt("porcentaje_puntos")).put("id_jugador", idJug).put("id_comprador", 0));
			JSONObject of = ofertaDe(e.getInt("id_mercado"), u.getInt("id_usuario"));
			if (of == null) {
				of = new JSONObject().put("oferta_directa", false);
				for (String k : new String[] {"id", "id_jugador", "id_liga", "id_propietario", "id_ofertador", "cantidad", "precio_inicial", "id_mercado"}) of.put(k, 0);
			}
			o.put("oferta_usuario", of);
			res.put(o);
		}
		return res;
	}

	JSONObject ofertaDe(int idMercado, int idOfertador) {
		for (JSONObject of : todos("ofertas", "id_mercado", idMercado)) if (of.optInt("id_ofertador") == idOfertador) return of;
		return null;
	}

	/** Guarda (o cambia) la oferta del usuario por una entrada del mercado de la liga: 1; -1 si es suya o no llega al valor del jugador. */
	private Object ofertar(Map<String, String> p) throws Exception {
		JSONObject u = sesion(p);
		JSONObject liga = liga(p, "id_liga");
		miembro(p, u);
		JSONObject e = null;
		for (JSONObject o : todos("mercado", "id_mercado", entero(p, "id_mercado"))) if (o.getInt("id_liga") == liga.getInt("id_liga")) e = o;
		int cantidad = entero(p, "cantidad");
		if (e == null || e.getInt("id_propietario") == u.getInt("id_usuario")
				|| cantidad < uno("jugadores", "id_jugador", e.getInt("id_jugador")).getInt("valor_mercado")) return -1;
		JSONObject of = ofertaDe(e.getInt("id_mercado"), u.getInt("id_usuario"));
		if (of == null) {
			of = new JSONObject();
			of.put("id", nuevoId());
			for (String k : new String[] {"id_mercado", "id_liga", "id_jugador"}) of.put(k, e.getInt(k));
			of.put("id_propietario", e.getInt("id_propietario"));
			of.put("id_ofertador", u.getInt("id_usuario"));
			of.put("precio_inicial", e.getInt("cantidad_inicial"));
			of.put("estado", "pendiente");
			of.put("desde", ahora(new Date()));
			of.put("oferta_directa", false);
			datos.getJSONArray("ofertas").put(of);
		}
		of.put("cantidad", cantidad);
		of.put("fecha_accion", ahora(new Date()));
		return 1;
	}

	/** Retira la oferta id_mercado_oferta del usuario en la liga: 0; -2 si no tiene esa oferta. */
	private Object quitarOferta(Map<String, String> p) throws Exception {
		JSONObject u = sesion(p);
		JSONObject liga = liga(p, "id_liga");
		miembro(p, u);
		for (JSONObject of : todos("ofertas", "id", entero(p, "id_mercado_oferta"))) {
			if (of.getInt("id_ofertador") == u.getInt("id_usuario") && of.getInt("id_liga") == liga.getInt("id_liga")) {
				quitar(datos.getJSONArray("ofertas"), of);
				return 0;
			}
		}
		return -2;
	}

	private Object jornadas(Map<String, String> p) throws Exception {
		JSONObject liga = liga(p, "id_liga");
		miembro(p, sesion(p));
		JSONArray res = new JSONArray();
		for (JSONObject j : todos("jornadas", "juego", liga.getString("juego"))) {
			JSONObject o = new JSONObject();
			for (String k : new String[] {"id_jornada", "jornada", "fecha", "calculada", "recalculada", "hora_alinear"}) o.put(k, j.get(k));
			res.put(o);
		}
		return res;
	}

	/** Clasificación de la jornada id_jornada_consulta (0: temporada), de más a menos puntos. */
	private Object clasificacion(Map<String, String> p) throws Exception {
		JSONObject liga = liga(p, "id_liga");
		miembro(p, sesion(p));
		int jornada = entero(p, "id_jornada_consulta");
		List<JSONObject> res = new ArrayList<JSONObject>();
		JSONArray ms = liga.getJSONArray("miembros");
		for (int i = 0; i < ms.length(); i++) {
			JSONObject m = ms.getJSONObject(i), o = new JSONObject();
			o.put("id_usuario", m.getInt("id_usuario"));
			o.put("id_liga", liga.getInt("id_liga"));
			o.put("puntos", puntos(liga, m, jornada));
			o.put("mu", usuarioWs(usuario(m.getInt("id_usuario")), liga.getString("juego")));
			res.add(o);
		}
		res.sort(Comparator.comparingInt((JSONObject o) -> -o.optInt("puntos")));
		return new JSONArray(res);
	}

	/** Los alineados de otro miembro en una jornada (0: los de ahora) con sus puntos en ella. */
	private Object equipoRival(Map<String, String> p) throws Exception {
		JSONObject liga = liga(p, "id_liga");
		miembro(p, sesion(p));
		int ver = entero(p, "id_usuario_ver"), jornada = entero(p, "id_jornada");
		JSONObject m = miembro(liga, ver);
		if (m == null) throw new ErrorWs(3, "El usuario no juega en esa liga");
		JSONArray js = new JSONArray();
		for (Map.Entry<Integer, Integer> e : alineados(m, jornada).entrySet()) {
			js.put(jugadorWs(liga, m, uno("jugadores", "id_jugador", e.getKey()), e.getValue(), jornada));
		}
		return new JSONObject().put("id_usuario", ver).put("id_liga", liga.getInt("id_liga")).put("puntos", puntos(liga, m, jornada))
				.put("id_jornada", jornada).put("jugadores_alineados", js);
	}

	/** La liga del juego en la que el usuario entró el último (su entrada más nueva); 0 si no juega en ninguna. */
	private Object ultimaLiga(Map<String, String> p) throws Exception {
		int iu = sesion(p).getInt("id_usuario"), res = 0, ultima = -1;
		for (JSONObject l : todos("ligas", "juego", juego(p.get("juego")).getString("juego"))) {
			JSONObject m = miembro(l, iu);
			if (m != null && m.getInt("id") > ultima) {
				ultima = m.getInt("id");
				res = l.getInt("id_liga");
			}
		}
		return res;
	}

	/** Crea una liga privada (pro si pro=1) con el usuario dentro: su id; -1 sin nombre o contraseña, -2 si el juego ya tiene una con ese nombre. */
	private Object crearLiga(Map<String, String> p) throws Exception {
		JSONObject u = sesion(p);
		JSONObject j = juego(p.get("juego"));
		String nombre = ("" + p.get("nombre_liga")).trim(), pass = ("" + p.get("pass")).trim();
		boolean pro = "1".equals(p.get("pro"));
		if (nombre.isEmpty() || pass.isEmpty()) return -1;
		for (JSONObject l : todos("ligas", "juego", j.getString("juego"))) if (l.getString("nombre").equalsIgnoreCase(nombre)) return -2;
		JSONObject l = new JSONObject();
		l.put("id_liga", nuevoId());
		l.put("juego", j.getString("juego"));
		l.put("nombre", nombre);
		l.put("tipo", pro ? "Pro Privada" : "Privada");
		l.put("general", false);
		l.put("torneo", false);
		l.put("pro", pro);
		l.put("cerrada", false);
		l.put("pass", pass);
		l.put("max_usuarios", 0);
		l.put("comenzada", false);
		l.put("miembros", new JSONArray());
		l.put("suplentes", pro ? 3 : 0);
		datos.getJSONArray("ligas").put(l);
		apuntar(l, u, j);
		return l.getInt("id_liga");
	}

	/** Para los tests: lo que check_module responde para el módulo (allow, advice o deny). */
	public synchronized void setModulo(String modulo, String operacion, String mensaje) throws JSONException {
		datos.getJSONObject("modulos").put(modulo, new JSONObject().put("operacion", operacion).put("mensaje", mensaje));
	}
}


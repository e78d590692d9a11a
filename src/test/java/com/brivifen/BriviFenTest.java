/*
 * Runs end-to-end checks of the BriviFen migration program. Each test seeds the source and target
 * databases through JDBC, then launches the program as a separate JVM with source and target
 * aliases and an optional start table or flag. It then checks the printed output, the rows read
 * back and the files left in logs. prepararDirectorio runs before every test: it copies the
 * configs, builds H2 URLs inside the per-test temporary directory and loads the schema into the
 * shared PostgreSQL database. Each helper call opens its own connection, so every statement is
 * committed under JDBC's default auto-commit before the child process starts.
 */
package com.brivifen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts BriviFen as a child JVM in a temporary working directory with stubs/cfg (H2 for sqls and
 * ora, the local PostgreSQL for pg) and the tables of stubs/schema.sql, then reads the target.
 */
public class BriviFenTest {

	/**
	 * Shared by all tests; conectar compares URLs against this exact string to choose the
	 * PostgreSQL credentials, and any other URL gets the H2 user "sa".
	 */
	private static final String PG = "jdbc:postgresql://localhost:5432/brivifen";
	/**
	 * Its toString form, with a trailing ".0", is what filas yields, so the expected row strings
	 * below spell it that way.
	 */
	private static final Timestamp FECHA = Timestamp.valueOf("2024-03-01 08:30:00");

	/**
	 * JUnit gives each test a fresh directory, which also becomes the child process's working
	 * directory.
	 */
	@TempDir
	Path dir;

	/**
	 * Rebuilt per test so that each test's H2 files live under its own dir/data; MODE makes H2
	 * follow the named dialect.
	 */
	private String sqls;
	private String ora;

	@BeforeEach
	void prepararDirectorio() throws Exception {
		// Both folders must exist before the run: archivos lists logs, and one test later moves
		// logs away to check a run without it.
		Files.createDirectories(dir.resolve("cfg"));
		Files.createDirectories(dir.resolve("logs"));
		for(String cfg : new String[]{"sqlserver.cfg", "oracle.cfg", "postgresql.cfg"}) {
			// Source paths are relative to the test JVM's working directory, while the copies land
			// where the child process will look.
			Files.copy(Paths.get("stubs", "cfg", cfg), dir.resolve("cfg").resolve(cfg));
		}
		// Only the URL string is built here; no H2 file exists until something connects, which is
		// why usoConArgumentosInvalidos can assert that data is absent.
		sqls = "jdbc:h2:" + dir.resolve("data").resolve("sqlserver") + ";MODE=MSSQLServer";
		ora = "jdbc:h2:" + dir.resolve("data").resolve("oracle") + ";MODE=Oracle";
		// Only PostgreSQL is loaded for every test; each H2 database gets the schema only in the
		// tests that call cargarEsquema on it.
		cargarEsquema(PG);
	}

	@Test
	void usoConArgumentosInvalidos() throws Exception {
		// Covers an unknown alias and a missing target; the usage text must appear and migration
		// must never start.
		for(String[] args : new String[][]{{"mysql", "pg"}, {"pg"}}) {
			String salida = correr(args);
			assertTrue(salida.contains("DEBE INGRESAR EL ORIGEN Y DESTINO"), salida);
			assertTrue(salida.contains("\"SIN_PROCESOS\""), salida);
			assertFalse(salida.contains("INICIANDO MIGRACION"), salida);
		}
		// Neither databases nor log files may be created when the arguments are rejected.
		assertFalse(Files.exists(dir.resolve("data")));
		assertEquals(0, archivos("").size());
	}

	@Test
	void migraSqlServerAPostgres() throws Exception {
		cargarEsquema(sqls);
		// Exercises non-ASCII text, embedded quotes, a long integer, a decimal with two places and
		// an embedded newline.
		ejecutar(sqls, "INSERT INTO EMPRESA VALUES (?, ?, ?, ?, ?, ?)", 1, "Peña \"Ñandú\" S/A", 30712345678L, new BigDecimal("1234567890.12"), FECHA, "línea 1\nlínea 2");
		// Null columns come back as the text "null" through String.valueOf in filas.
		ejecutar(sqls, "INSERT INTO EMPRESA VALUES (?, ?, ?, ?, ?, ?)", 7, "NORTE", null, null, null, "SIN NOVEDADES");
		// Two rows share the first value, 10, so the copy must not collapse them.
		ejecutar(sqls, "INSERT INTO TARJETA_HISTORICO VALUES (?, ?, ?, ?)", 10, 1, "000123", FECHA);
		ejecutar(sqls, "INSERT INTO TARJETA_HISTORICO VALUES (?, ?, ?, ?)", 10, 1, "000456", FECHA);
		ejecutar(sqls, "INSERT INTO PROCESO VALUES (?, ?, ?, ?)", 3, null, FECHA, FECHA);

		correr("sqls", "pg");
		assertEquals(List.of("1|Peña \"Ñandú\" S/A|30712345678|1234567890.12|2024-03-01 08:30:00.0|línea 1\nlínea 2", "7|NORTE|null|null|null|SIN NOVEDADES"),
				filas(PG, "SELECT * FROM EMPRESA ORDER BY ID_EMPRESA"));
		// Compared against the source read back, so both databases must render the values
		// identically.
		List<String> tarjetas = filas(sqls, "SELECT * FROM TARJETA_HISTORICO ORDER BY TARJETA");
		assertEquals(tarjetas, filas(PG, "SELECT * FROM TARJETA_HISTORICO ORDER BY TARJETA"));
		assertEquals(List.of("3|null|2024-03-01 08:30:00.0|2024-03-01 08:30:00.0"), filas(PG, "SELECT * FROM PROCESO"));
		// The sequences end at the highest migrated ids, 7 and 3.
		assertEquals(List.of("7"), filas(PG, "SELECT last_value FROM SEQ_EMPRESA"));
		assertEquals(List.of("3"), filas(PG, "SELECT last_value FROM SEQ_PROCESO"));

		// The target now has 3 rows against the source's 2; after the rerun it matches the source
		// again, while EMPRESA, at 2 and 2, is skipped.
		ejecutar(PG, "INSERT INTO TARJETA_HISTORICO VALUES (?, ?, ?, ?)", 99, 9, "SOBRANTE", FECHA);
		String salida = correr("sqls", "pg");
		assertTrue(salida.contains("SE OMITE EMPRESA POR TENER IGUAL CANTIDAD DE REGISTROS EN AMBAS BASES (2 REGISTROS)"), salida);
		assertFalse(salida.contains("INSERTANDO: EMPRESA"), salida);
		assertEquals(tarjetas, filas(PG, "SELECT * FROM TARJETA_HISTORICO ORDER BY TARJETA"));
		// The two runs leave two EMPRESA log files.
		assertEquals(2, archivos("EMPRESA_").size());

		// Without logs/ the run goes on with no log files.
		Files.move(dir.resolve("logs"), dir.resolve("logs_anteriores"));
		// Row 8 makes the counts 3 against 2, so EMPRESA is copied again; a target count of 3
		// shows the run completed without the logs folder.
		ejecutar(sqls, "INSERT INTO EMPRESA (ID_EMPRESA, NOMBRE) VALUES (?, ?)", 8, "SUR");
		correr("sqls", "pg");
		assertEquals(List.of("3"), filas(PG, "SELECT COUNT(1) FROM EMPRESA"));
	}

	@Test
	void migraPostgresAOracle() throws Exception {
		cargarEsquema(ora);
		// A 4001-character OBSERVACION, which the Oracle-mode target ends up holding as null,
		// while the short one is copied as is.
		ejecutar(PG, "INSERT INTO EMPRESA (ID_EMPRESA, NOMBRE, OBSERVACION) VALUES (?, ?, ?)", 4, "LARGA", "x".repeat(4001));
		ejecutar(PG, "INSERT INTO EMPRESA (ID_EMPRESA, NOMBRE, OBSERVACION) VALUES (?, ?, ?)", 12, "CORTA", "SIN NOVEDADES");

		correr("pg", "ora");
		assertEquals(List.of("4|LARGA|null", "12|CORTA|SIN NOVEDADES"), filas(ora, "SELECT ID_EMPRESA, NOMBRE, OBSERVACION FROM EMPRESA ORDER BY ID_EMPRESA"));
		// NEXTVAL 13 is the highest id, 12, plus one.
		assertEquals(List.of("13"), filas(ora, "SELECT SEQ_EMPRESA.NEXTVAL FROM DUAL"));
	}

	@Test
	void migraPostgresASqlServer() throws Exception {
		cargarEsquema(sqls);
		ejecutar(PG, "INSERT INTO EMPRESA (ID_EMPRESA, NOMBRE) VALUES (?, ?)", 5, "SUR");
		ejecutar(PG, "INSERT INTO PROCESO (ID_PROCESO, FECHA_DESDE) VALUES (?, ?)", 8, FECHA);

		correr("pg", "sqls");
		assertEquals(List.of("5|SUR"), filas(sqls, "SELECT ID_EMPRESA, NOMBRE FROM EMPRESA"));
		assertEquals(List.of("8|2024-03-01 08:30:00.0"), filas(sqls, "SELECT ID_PROCESO, FECHA_DESDE FROM PROCESO"));
	}

	@Test
	void tablaDeInicio() throws Exception {
		cargarEsquema(sqls);
		ejecutar(sqls, "INSERT INTO TIPO_PROCESO VALUES (?, ?)", 1, "LIQUIDACION");
		ejecutar(sqls, "INSERT INTO EMPRESA (ID_EMPRESA, NOMBRE) VALUES (?, ?)", 1, "CASA CENTRAL");

		// The start table is matched despite the leading space and lower case; TIPO_PROCESO stays
		// empty in the target.
		correr("sqls", "pg", " empresa");
		assertEquals(List.of("0"), filas(PG, "SELECT COUNT(1) FROM TIPO_PROCESO"));
		assertEquals(List.of("1|CASA CENTRAL"), filas(PG, "SELECT ID_EMPRESA, NOMBRE FROM EMPRESA"));

		// An unknown start table stops the program before any migration, leaving the target
		// untouched.
		String salida = correr("sqls", "pg", "NO_EXISTE");
		assertTrue(salida.contains("NO SE ENCONTRO LA TABLA DE INICIO SOLICITADA"), salida);
		assertFalse(salida.contains("INICIANDO MIGRACION"), salida);
		assertEquals(List.of("0"), filas(PG, "SELECT COUNT(1) FROM TIPO_PROCESO"));
	}

	@Test
	void sinProcesos() throws Exception {
		cargarEsquema(sqls);
		ejecutar(sqls, "INSERT INTO EMPRESA (ID_EMPRESA, NOMBRE) VALUES (?, ?)", 1, "CASA CENTRAL");
		ejecutar(sqls, "INSERT INTO PROCESO (ID_PROCESO) VALUES (?)", 3);

		// The flag is accepted in lower case as the third argument, or as the fourth after a start
		// table.
		for(String[] args : new String[][]{{"sqls", "pg", "sin_procesos"}, {"sqls", "pg", "EMPRESA", "SIN_PROCESOS"}}) {
			String salida = correr(args);
			assertTrue(salida.contains("LA TABLA PROCESO ESTA CONFIGURADA COMO TABLA DE PROCESAMIENTO"), salida);
			assertEquals(List.of("0"), filas(PG, "SELECT COUNT(1) FROM PROCESO"));
		}
		// EMPRESA holds one row after both runs.
		assertEquals(List.of("1"), filas(PG, "SELECT COUNT(1) FROM EMPRESA"));
	}

	@Test
	void chequeoDeConexion() throws Exception {
		// With no schema loaded into the H2 source, the origin check fails; after loading it, the
		// Oracle-mode target, still without a schema, fails instead.
		String salida = correr("sqls", "ora");
		assertTrue(salida.contains("ERROR CONECTANDO CON LA BASE ORIGEN."), salida);

		cargarEsquema(sqls);
		salida = correr("sqls", "ora");
		assertTrue(salida.contains("ERROR CONECTANDO CON LA BASE DESTINO."), salida);
		assertFalse(salida.contains("INICIANDO MIGRACION"), salida);
		assertEquals(0, archivos("").size());
	}

	@Test
	void logsYFallas() throws Exception {
		cargarEsquema(sqls);
		ejecutar(sqls, "INSERT INTO TIPO_PROCESO VALUES (?, ?)", 1, "LIQUIDACION");
		ejecutar(sqls, "INSERT INTO EMPRESA (ID_EMPRESA, NOMBRE) VALUES (?, ?)", 1, "CASA CENTRAL");
		ejecutar(sqls, "INSERT INTO PROCESO (ID_PROCESO, FECHA_DESDE) VALUES (?, ?)", 3, FECHA);
		ejecutar(sqls, "INSERT INTO PROCESO (ID_PROCESO, FECHA_DESDE) VALUES (?, ?)", 4, FECHA);
		// Target PROCESO lacks FECHA_DESDE, and its row keeps TIPO_PROCESO from being emptied.
		ejecutar(PG, "DROP TABLE PROCESO");
		// The replacement table lacks FECHA_DESDE and references TIPO_PROCESO, so the target row
		// inserted below blocks emptying TIPO_PROCESO.
		ejecutar(PG, "CREATE TABLE PROCESO (ID_PROCESO INTEGER, ID_TIPO_PROCESO INTEGER REFERENCES TIPO_PROCESO, FECHA_INICIO TIMESTAMP)");
		ejecutar(PG, "INSERT INTO TIPO_PROCESO VALUES (?, ?), (?, ?)", 8, "A", 9, "B");
		ejecutar(PG, "INSERT INTO PROCESO VALUES (?, ?, ?)", 1, 9, FECHA);

		String salida = correr("sqls", "pg");
		assertTrue(salida.contains("NO SE PUEDE MIGRAR TIPO_PROCESO POR TENER REGISTROS ANTERIORES"), salida);
		// The output must end with this exact summary, spelling included, naming only PROCESO.
		assertTrue(salida.endsWith("LAS SIGUIENTES TABLAS NO SE MIGRRARON CORRECTAMENTE: \n\t- PROCESO\n"), salida);
		assertEquals(List.of("1"), filas(PG, "SELECT COUNT(1) FROM EMPRESA"));

		// The EMPRESA log's last line marks that table as finished despite failures elsewhere.
		List<String> log = Files.readAllLines(archivos("EMPRESA_").get(0));
		assertEquals("FINALIZADO: EMPRESA", log.get(log.size() - 1));
		String errores = Files.readString(archivos("error_").get(0));
		// The error log quotes the missing column in lower case.
		assertTrue(errores.contains("\"fecha_desde\""), errores);
	}

	/** Runs the program in dir and returns what it printed. */
	private String correr(String... args) throws Exception {
		// Uses the test JVM's own java binary and classpath, so BriviFen and the JDBC drivers
		// resolve in the child.
		List<String> comando = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), BriviFen.class.getName()));
		comando.addAll(List.of(args));
		// Stderr is merged into stdout so the returned text holds both; the working directory
		// makes the copied cfg and the logs folder the ones the child sees.
		Process proceso = new ProcessBuilder(comando).directory(dir.toFile()).redirectErrorStream(true).start();
		// Reading to end of stream before waitFor keeps the child from blocking on a full pipe.
		String salida = new String(proceso.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Every scenario, including the error ones, is expected to exit with 0; the output becomes
		// the failure message.
		assertEquals(0, proceso.waitFor(), salida);
		return salida;
	}

	/**
	 * An empty prefix matches every file; sorting by path makes get(0) the first name in lexical
	 * order.
	 */
	private List<Path> archivos(String prefijo) throws Exception {
		try(Stream<Path> logs = Files.list(dir.resolve("logs"))) {
			return logs.filter(p -> p.getFileName().toString().startsWith(prefijo)).sorted().collect(Collectors.toList());
		}
	}

	private static Connection conectar(String url) throws Exception {
		return url.equals(PG) ? DriverManager.getConnection(PG, "brivifen", "brivifen") : DriverManager.getConnection(url, "sa", "");
	}

	private static void cargarEsquema(String url) throws Exception {
		String esquema = Files.readString(Paths.get("stubs", "schema.sql"));
		try(Connection con = conectar(url); Statement stmt = con.createStatement()) {
			// Statements are separated by ";"; blank pieces, such as whatever follows the last
			// ";", are skipped.
			for(String sentencia : esquema.split(";")) {
				if(sentencia.isBlank() == false) {
					stmt.execute(sentencia);
				}
			}
		}
	}

	private static void ejecutar(String url, String sql, Object... valores) throws Exception {
		try(Connection con = conectar(url); PreparedStatement ps = con.prepareStatement(sql)) {
			for(int i = 0; i < valores.length; i++) {
				// JDBC parameters are 1-based, so value i fills placeholder i + 1.
				ps.setObject(i + 1, valores[i]);
			}
			ps.execute();
		}
	}

	/** Each row as its values joined with "|". */
	private static List<String> filas(String url, String sql) throws Exception {
		List<String> filas = new ArrayList<>();
		try(Connection con = conectar(url); Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			while(rs.next()) {
				List<String> valores = new ArrayList<>();
				for(int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// String.valueOf turns SQL NULL into "null", and values are joined in column
					// order.
					valores.add(String.valueOf(rs.getObject(i)));
				}
				filas.add(String.join("|", valores));
			}
		}
		return filas;
	}
}

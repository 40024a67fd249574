/*
 * Integration tests check Cas and BaseLdap against an in-memory LDAP directory, which is started
 * once from stubs/annuaire.ldif on port 10389 and stopped after the last test. Every test shares
 * those entries, and any change a test makes, such as addToGroupe adding members, stays in place
 * for the rest of the run. The valide test also launches the stubs/CasStandIn.java program as a
 * child process and drives its login redirect to get a ticket. Relative paths assume the working
 * directory is the project root.
 */
package ca.velvoVo.gegi.persist.cas.server;

import static org.junit.Assert.*;

import ca.velvoVo.gegi.persist.cas.share.Groupe;
import ca.velvoVo.gegi.persist.cas.share.Usager;

import com.google.inject.Guice;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CasTest {

	/**
	 * Static so one directory serves every test; getUsager stops it and starts it again through
	 * this field.
	 */
	private static InMemoryDirectoryServer annuaire;

	@BeforeClass
	public static void demarreAnnuaire() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=velvovo,dc=ca");
		// A null schema turns off schema checking, so the LDIF entries need not follow any
		// standard object classes.
		config.setSchema(null);
		config.setMaxConnections(4);
		// Lets a client perform a simple bind as this admin DN without that entry existing in the
		// LDIF.
		config.addAdditionalBindCredentials("cn=admin,dc=velvovo,dc=ca", "secret");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 10389));
		annuaire = new InMemoryDirectoryServer(config);
		// True clears the directory before the import, so the file's contents are the whole
		// starting state.
		annuaire.importFromLDIF(true, "stubs/annuaire.ldif");
		annuaire.startListening();
	}

	@AfterClass
	public static void arreteAnnuaire() {
		annuaire.shutDown(true);
	}

	@Test
	public void valide() throws Exception {
		// These JVM-wide properties must be set before the first TLS connection, because the
		// default SSL context reads them only once.
		System.setProperty("javax.net.ssl.trustStore", "stubs/cas.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		Process cas = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CasStandIn.java").start();
		try {
			// Blocks until the child prints its startup line, which it does only after the server
			// is listening, so the login request below does not race its startup.
			new BufferedReader(new InputStreamReader(cas.getInputStream())).readLine();
			HttpURLConnection login = (HttpURLConnection) new URL(
					"https://localhost:8443/cas/login?service=http://localhost/app&username=usag0002").openConnection();
			// The redirect must not be followed: the ticket is only in the Location header, and
			// following it would try to fetch the service URL.
			login.setInstanceFollowRedirects(false);
			String ticket = login.getHeaderField("Location").replaceAll(".*ticket=", "");
			assertEquals("Luc Gagnon", Cas.valide("https://localhost:8443/cas", "http://localhost/app", ticket).getNomComplet());
			assertNull(Cas.valide("https://localhost:8443/cas", "http://localhost/app", ticket));
		} finally {
			// Runs even when an assertion fails, so port 8443 is freed for later runs.
			cas.destroy();
		}
	}

	@Test
	public void getUsager() throws Exception {
		Usager u = Cas.getUsager("usag0001");
		assertEquals("usag0001", u.getCip());
		assertEquals("Tremblay", u.getNom());
		assertEquals("Marie", u.getPrenom());
		assertEquals("Marie Tremblay", u.getNomComplet());
		assertEquals("marie.tremblay@velvovo.ca", u.getCourriel());
		assertEquals("819-555-0101", u.getTelephone());
		assertEquals("819-555-0201", u.getFax());
		assertEquals("C1-3012", u.getRoom());
		assertEquals("Professeure", u.getStatut());
		assertEquals("Mme", u.getTitre());
		assertEquals("Genie electrique", u.getUnite());
		assertNull(Cas.getUsager("inconnu1"));
		// With the listener down, getUsager is expected to return null instead of throwing; the
		// finally block restarts it so the tests after this one still reach the directory.
		annuaire.shutDown(true);
		try {
			assertNull(Cas.getUsager("usag0001"));
		} finally {
			annuaire.startListening();
		}
	}

	@Test
	public void getGroupes() {
		Set<String> attendus = Set.of("professeurs Corps professoral", "gei100 Cours GEI100");
		assertEquals(attendus, decrit(Cas.getUsager("usag0001").getGroupes()));
		// A user with no groups must give an empty list, not null.
		assertTrue(Cas.getUsager("usag0003").getGroupes().isEmpty());
		// The BaseLdap instance built by Guice through BaseModule must report the same groups as
		// the static Cas path.
		BaseLdap ldap = Guice.createInjector(new BaseModule()).getInstance(BaseLdap.class);
		assertEquals(attendus, decrit(ldap.getGroupes("usag0001")));
	}

	/**
	 * Reduces each group to "name description" in a set, so comparisons ignore order and
	 * duplicates.
	 */
	private static Set<String> decrit(List<Groupe> groupes) {
		return groupes.stream().map(g -> g.getNom() + " " + g.getDescription()).collect(Collectors.toSet());
	}

	@Test
	public void getUsagers() {
		// Arrays.asList equality is order-sensitive, so the members must come back in this order.
		assertEquals(Arrays.asList("usag0001", "usag0002"), Cas.getUsagers("gei100"));
		assertTrue(Cas.getUsagers("inconnu").isEmpty());
	}

	@Test
	public void addToGroupe() {
		BaseLdap ldap = new BaseLdap();
		// An unknown user gives null, and the next check shows professeurs still has only its
		// original member.
		assertNull(ldap.addToGroupe("inconnu1", "professeurs"));
		assertEquals(Arrays.asList("usag0001"), Cas.getUsagers("professeurs"));
		ldap.addToGroupe("usag0002", "professeurs");
		assertEquals(Arrays.asList("usag0001", "usag0002"), Cas.getUsagers("professeurs"));
		// Afterwards gei300 is expected to list usag0002 as its only member.
		ldap.addToGroupe("usag0002", "gei300");
		assertEquals(Arrays.asList("usag0002"), Cas.getUsagers("gei300"));
	}

	@Test
	public void getGroupe() {
		Groupe g = new BaseLdap().getGroupe("gei100");
		assertEquals("gei100", g.getNom());
		assertEquals("Cours GEI100", g.getDescription());
		assertEquals(Arrays.asList("usag0001", "usag0002"), g.getCips());
		// Even with no members, gei200 must be found and give an empty list, not null.
		assertTrue(new BaseLdap().getGroupe("gei200").getCips().isEmpty());
	}
}

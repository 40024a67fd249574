/*
 * Reads users and groups from an LDAP directory and adds members to groups, opening a new
 * connection for each public call. Every lookup calls setLdapContext, which closes any earlier
 * context and builds a new one from settings in the /META-INF/ldap.xml resource, then runs its
 * query and closes the context in a finally block. The one ldapContext field is the only shared
 * state, so calls on one instance must not overlap. getUsager calls getGroupes, which replaces
 * that field with its own connection.
 */
package ca.velvoVo.gegi.persist.cas.server;

import ca.velvoVo.gegi.persist.cas.share.Groupe;
import ca.velvoVo.gegi.persist.cas.share.Usager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class BaseLdap {
	/**
	 * Current connection: null before the first call, and closed but still referenced after each
	 * public method ends.
	 */
	private LdapContext ldapContext;

	/**
	 * Builds the connection from four keys in the XML properties. A missing key gives a null
	 * value, which Hashtable.put rejects with NullPointerException. Format and read errors are
	 * printed, and ldapContext keeps its earlier value.
	 */
	private void setLdapContext() throws NamingException {
		// Close the earlier connection first so that repeated calls do not pile up open sessions.
		closeLdapContext();
		try {

			Properties properties = new Properties();
			InputStream xmlStream = this.getClass().getResourceAsStream(
					"/META-INF/ldap.xml");
			properties.loadFromXML(xmlStream);

			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, (String) properties
					.get("java.naming.factory.initial"));
			env.put(Context.SECURITY_PRINCIPAL, (String) properties
					.get("java.naming.security.principal"));
			env.put(Context.PROVIDER_URL, (String) properties
					.get("java.naming.provider.url"));
			env.put(Context.SECURITY_CREDENTIALS, (String) properties
					.get("java.naming.security.credentials"));
			this.ldapContext = new InitialLdapContext(env, null);
			System.out.println("nouvelle sesion LDAP demande");
		} catch (InvalidPropertiesFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when no context exists yet; close errors are printed, not thrown.
	 */
	private void closeLdapContext() {
		try {
			if (ldapContext != null) {
				ldapContext.close();
			}
		} catch (NamingException e) {
			e.printStackTrace();
		}
	}

	public LdapContext getLdapContext() {
		return ldapContext;
	}

	/**
	 * Reads the entry uid=<cip> under ou=personnes into a Usager, then adds the user's groups.
	 * Returns null if any directory call throws NamingException.
	 */
	public Usager getUsager(String cip) {
		try {
			setLdapContext();
			Attributes answer = ldapContext
					.getAttributes("uid=" + cip
							+ ",ou=personnes,dc=VelvoVo,dc=ca");

			Usager u = new Usager();
			u.setCip(cip);
			// Each known attribute ID maps to one Usager setter; any other ID is ignored.
			for (NamingEnumeration ae = answer.getAll(); ae.hasMore();) {
				Attribute attr = (Attribute) ae.next();
				NamingEnumeration e = attr.getAll();
				// only the first value of each attribute is used
				if (e.hasMore()) {
					String value = (String) e.next();
					if (attr.getID().equals("sn")) {
						u.setNom(value);
					} else if (attr.getID().equals("mail")) {
						u.setCourriel(value);
					} else if (attr.getID().equals("facsimileTelephoneNumber")) {
						u.setFax(value);
					} else if (attr.getID().equals("cn")) {
						u.setNomComplet(value);
					} else if (attr.getID().equals("givenName")) {
						u.setPrenom(value);
					} else if (attr.getID().equals("roomNumber")) {
						u.setRoom(value);
					} else if (attr.getID().equals("title")) {
						u.setStatut(value);
					} else if (attr.getID().equals("telephoneNumber")) {
						u.setTelephone(value);
					} else if (attr.getID().equals("personalTitle")) {
						u.setTitre(value);
					} else if (attr.getID().equals("ou")) {
						u.setUnite(value);
					}
				}
			}
			// getGroupes opens and closes its own connection in ldapContext; the finally block
			// below then closes that same context.
			u.setGroupes(getGroupes(cip));
			return u;
		} catch (NamingException e) {
			e.printStackTrace();
		} finally {
			closeLdapContext();
		}
		return null;
	}

	/**
	 * Returns member identifiers of the group whose cn equals groupe. The {0} placeholder is
	 * filled from the argument array, so JNDI encodes the name into the filter. Returns an empty
	 * list when nothing matches, and null on NamingException.
	 */
	public List<String> getUsagers(String groupe) {
		List<String> cips = new ArrayList<String>();
		try {
			setLdapContext();
			String filter = "(cn={0})";
			NamingEnumeration ne = ldapContext.search(
					"ou=groupes,dc=velvovo,dc=ca", filter,
					new Object[] { groupe }, null);

			while (ne.hasMore()) {
				SearchResult sr = (SearchResult) ne.next();

				Attributes attr = sr.getAttributes();
				// A result with no attributes ends the search with what has been gathered so far.
				if (attr == null) {
					return cips;
				}

				// results without members are skipped
				if (attr.get("member") == null) {
					continue;
				}

				for (Enumeration e = attr.get("member").getAll(); e
						.hasMoreElements();) {
					// Keeps characters 4 to 11 of each member DN. For example,
					// uid=ab123456,ou=personnes,... gives ab123456, so an eight-character uid
					// after the uid= prefix is expected. A shorter DN throws
					// StringIndexOutOfBoundsException.
					cips.add(((String) e.nextElement()).substring(4, 12));
				}
				// Only the first result that has members is used; the enumeration is closed before
				// returning.
				ne.close();
				return cips;
			}
			return cips;

		} catch (NamingException e) {
			e.printStackTrace();
		} finally {
			closeLdapContext();
		}
		return null;
	}

	/**
	 * Finds each group entry whose member attribute holds this user's DN and keeps the first cn
	 * and description value of each. Entries without cn are skipped. Returns null on
	 * NamingException.
	 */
	public List<Groupe> getGroupes(String cip) {
		List<Groupe> groupes = new ArrayList<Groupe>();
		try {
			setLdapContext();
			String filter = "(member=uid={0},ou=personnes,dc=VelvoVo,dc=ca)";
			NamingEnumeration ne = ldapContext.search(
					"ou=groupes,dc=velvovo,dc=ca", filter,
					new Object[] { cip }, null);

			while (ne.hasMore()) {

				SearchResult sr = (SearchResult) ne.next();
				Attributes attr = sr.getAttributes();
				if (attr == null) {
					return groupes;
				}
				if (attr.get("cn") != null) {
					Groupe g = new Groupe();

					if (attr.get("cn") != null) {
						g.setNom((String) attr.get("cn").get(0));
					}
					if (attr.get("description") != null) {
						g.setDescription((String) attr.get("description").get(0));
					}
					groupes.add(g);
				}
			}

			return groupes;

		} catch (NamingException e) {
			e.printStackTrace();
		} finally {
			closeLdapContext();
		}
		return null;
	}

	/**
	 * Looks up the group named groupe together with its members. If nothing matches, an empty
	 * Groupe with null name and null cips is returned. Returns null on NamingException.
	 */
	public Groupe getGroupe(String groupe) {
		Groupe g = new Groupe();
		try {
			setLdapContext();
			String filter = "(cn={0})";
			NamingEnumeration ne = ldapContext.search(
					"ou=groupes,dc=velvovo,dc=ca", filter,
					new Object[] { groupe }, null);

			while (ne.hasMore()) {

				SearchResult sr = (SearchResult) ne.next();

				Attributes attr = sr.getAttributes();
				if (attr == null) {
					return g;
				}

				if (attr.get("cn") != null) {
					g = new Groupe();
					if (attr.get("cn") != null) {
						g.setNom((String) attr.get("cn").get(0));
					}
					if (attr.get("description") != null) {
						g.setDescription((String) attr.get("description").get(0));
					}
				}
				List<String> cips = new ArrayList<String>();
				if (attr.get("member") != null) {
					for (Enumeration e = attr.get("member").getAll(); e
							.hasMoreElements();) {
						cips.add(((String) e.nextElement()).substring(4, 12));
					}
				}
				// Set for every result, so when several entries match, the members of the last one
				// are kept.
				g.setCips(cips);

			}

			return g;

		} catch (NamingException e) {
			e.printStackTrace();
		} finally {
			closeLdapContext();
		}
		return null;
	}

	/**
	 * Adds the user's DN to the member attribute of each group entry named groupe. It returns the
	 * group as read before the change, so the returned cips lacks the new member. Returns an empty
	 * Groupe when no group matches.
	 */
	public Groupe addToGroupe(String cip, String groupe) {
		Groupe g = new Groupe();
		try {
			setLdapContext();
			String filter = "(cn={0})";
			NamingEnumeration ne = ldapContext.search(
					"ou=groupes,dc=velvovo,dc=ca", filter,
					new Object[] { groupe }, null);

			while (ne.hasMore()) {

				SearchResult sr = (SearchResult) ne.next();

				Attributes attr = sr.getAttributes();
				if (attr == null) {
					return g;
				}

				if (attr.get("cn") != null) {
					g = new Groupe();
					if (attr.get("cn") != null) {
						g.setNom((String) attr.get("cn").get(0));
					}
					if (attr.get("description") != null) {
						g.setDescription((String) attr.get("description").get(0));
					}
				}
				List<String> cips = new ArrayList<String>();
				if (attr.get("member") != null) {
					for (Enumeration e = attr.get("member").getAll(); e
							.hasMoreElements();) {
						cips.add(((String) e.nextElement()).substring(4, 12));
					}
				}
				g.setCips(cips);

				Attribute attribut = attr.get("member");
				String membre = "uid=" + cip + ",ou=personnes,dc=VelvoVo,dc=ca";
				// Reads the user's entry; if the entry does not exist, this throws NamingException
				// and the group is left unchanged.
				ldapContext.getAttributes(membre);
				// attribut.add changes only the local copy; it returns false when the DN is
				// already a value.
				System.out.println("is Added "
						+ (attribut == null || attribut.add(membre)));
				// The directory change itself: ADD_ATTRIBUTE adds the DN as a new member value on
				// the matched entry.
				ldapContext.modifyAttributes(sr.getNameInNamespace(),
						LdapContext.ADD_ATTRIBUTE, new BasicAttributes("member", membre));
				ldapContext.close();

			}

			return g;
		} catch (NamingException e) {
			e.printStackTrace();
		} finally {
			closeLdapContext();
		}
		return null;
	}
}

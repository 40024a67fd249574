/*
 * Holds one user's directory record as a mutable bean: an empty constructor, then a plain getter
 * and setter for each field, with no validation and no derived values. In the tests, Cas.getUsager
 * and Cas.valide return it filled in, and callers read the identity, contact and group fields
 * back.
 */
package ca.velvoVo.gegi.persist.cas.share;

import java.io.Serializable;
import java.util.List;

public class Usager implements Serializable {

	/**
	 * Every field starts null and stays null until its setter runs, so a reader must expect null
	 * for any attribute that was never set.
	 */
	private String cip;
	private String nom;
	private String courriel;
	private String fax;
	private String nomComplet;
	private String prenom;
	private String room;
	private String statut;
	private String telephone;
	private String titre;
	private String unite;
	/**
	 * CasTest expects an empty list, not null, for a user who belongs to no group, so whatever
	 * fills this field has to supply one.
	 */
	private List<Groupe> groupes;

	/**
	 * Initializes nothing; the fields are filled one by one through the setters.
	 */
	public Usager(){}

	public String getCip() {
		return cip;
	}

	public void setCip(String newCip) {
		cip = newCip;
	}

	public String getNom() {
		return nom;
	}

	public void setNom(String newNom) {
		nom = newNom;
	}

	public String getCourriel() {
		return courriel;
	}

	public void setCourriel(String newCourriel) {
		courriel = newCourriel;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String newFax) {
		fax = newFax;
	}

	public String getNomComplet() {
		return nomComplet;
	}

	public void setNomComplet(String newNomComplet) {
		nomComplet = newNomComplet;
	}

	public String getPrenom() {
		return prenom;
	}

	public void setPrenom(String newPrenom) {
		prenom = newPrenom;
	}

	public String getRoom() {
		return room;
	}

	public void setRoom(String newRoom) {
		room = newRoom;
	}

	public String getStatut() {
		return statut;
	}

	public void setStatut(String newStatut) {
		statut = newStatut;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String newTelephone) {
		telephone = newTelephone;
	}

	public String getTitre() {
		return titre;
	}

	public void setTitre(String newTitre) {
		titre = newTitre;
	}

	public String getUnite() {
		return unite;
	}

	public void setUnite(String newUnite) {
		unite = newUnite;
	}

	public List<Groupe> getGroupes() {
		return groupes;
	}

	/**
	 * Keeps the caller's list object itself, so later changes to that list show through
	 * getGroupes.
	 */
	public void setGroupes(List<Groupe> newGroupes) {
		groupes = newGroupes;
	}
}

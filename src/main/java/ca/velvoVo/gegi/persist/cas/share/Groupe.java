/*
 * Serializable holder for a group's name, description and member identifiers, with a text form and
 * with equality based on the name alone.
 */
package ca.velvoVo.gegi.persist.cas.share;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class Groupe implements Serializable {

	private String nom;
	private String description;
	private List<String> cips;
	
	public Groupe(){}
	public Groupe(String nom) {
		this.nom = nom;
	}
	
	public Groupe(String nom, String description) {
		this.nom = nom;
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String newDescription) {
		description = newDescription;
	}

	public String getNom() {
		return nom;
	}

	public void setNom(String newNom) {
		nom = newNom;
	}

	
	public List<String> getCips() {
		return cips;
	}

	public void setCips(List<String> cips) {
		this.cips=cips;
	}

	/**
	 * Writes the name and description on one line, then the member identifiers on the next, each
	 * followed by a space. The member line is left out when cips is null.
	 */
	public String toString() {
		String s = "";
		s += "     " + getNom() + " - ";
		s += "     " + getDescription() + "\n";
		String s1 = "        ";
		if (getCips()!=null) {
			
		
			Iterator it = getCips().iterator();
					while(it.hasNext()){
						String element = (String) it.next();
						
						s1+=element+" ";
					}
			
					s+=s1;
		}
		return s;

	}

	/**
	 * Two groups are equal only when both names are non-null and equal. A group with a null name
	 * equals nothing, not even itself, and description and cips are ignored.
	 */
	public boolean equals(Object o) {
		
		if (this.getNom()==null){
			return false;
		}
		if (o instanceof Groupe)
		{
			Groupe g = (Groupe)o;
			if ((g.getNom()==null)){
				return false;
			}else{
				if (this.getNom().equals(g.getNom())) {
					return true;
				}else{
					return false;
				}
			}
		}
		return false;
	}


}

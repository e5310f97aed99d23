/*
 * Implementers supply two strings: a display name and a detail line.
 */
package fr.misavia.trans80.model;

public interface Searchable {
	   public String getSearchDisplayName();
	   public String getSearchDisplayDetail(); 
}

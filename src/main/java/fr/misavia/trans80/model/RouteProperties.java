package fr.misavia.trans80.model;

/**
 * Route properties from preprocessed CSV files.
 */
public class RouteProperties {

    /**
     * Filled from the properties file and looked up by route id when routes are created.
     */
    public String name;
    public String colorCode;
}

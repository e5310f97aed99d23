package fr.misavia.trans80.model;

/**
 * The bounding box of the whole network.
 */
public class Network extends BoundedArea {
}

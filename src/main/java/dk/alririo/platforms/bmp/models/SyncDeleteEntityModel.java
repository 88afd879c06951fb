/*
 * Declares an empty class with no fields or methods.
 */
package dk.alririo.platforms.bmp.models;

public class SyncDeleteEntityModel {
}

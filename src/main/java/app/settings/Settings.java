/*
 * An empty type with no fields or methods; EyeEditor holds two of them.
 */
package app.settings;

public class Settings {
}

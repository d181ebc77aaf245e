/*
 * Plain mutable holder for three strings, each null until assigned.
 */
package app.model;

public class TextRecord {
	public String title;
	public String url;
	public String label;
}

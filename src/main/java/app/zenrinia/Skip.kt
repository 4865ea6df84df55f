/*
 * Stateless singleton XmlEvent carrying no data, one instance shared by every use.
 */
package app.zenrinia

internal object Skip : XmlEvent

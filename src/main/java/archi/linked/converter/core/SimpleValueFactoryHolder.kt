/*
 * Holds one shared RDF4J SimpleValueFactory for creating IRIs and literals.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.impl.SimpleValueFactory

object SimpleValueFactoryHolder {
    val vf: SimpleValueFactory = SimpleValueFactory.getInstance()
}

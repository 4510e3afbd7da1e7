/*
 * Holds the shared IRIs that every converter stamps into its output, plus two helpers for choosing
 * among them. All IRIs are built by string templating on BASE, so changing BASE moves every
 * metamodel and viewpoint term together. bpmnMetamodel inspects a TypeMapping's target IRIs to
 * pick between BPMN 2.0 and BPMN Lite. declaredAssertion finds an extension assertion by resolving
 * its predicate through ValueResolver with caller-supplied prefixes.
 */
package archi.linked.converter.core

import archi.linked.converter.core.extension.ExtensionAssertion
import archi.linked.converter.core.extension.ExtensionValue
import archi.linked.converter.core.extension.Resolution
import archi.linked.converter.core.extension.ValueResolver

/**
 * Project-wide conformance-layer identifiers.
 *
 * Every converter stamps the same output envelope so a consumer can
 * classify any produced `.ttl` and know which vocabulary layers it
 * instantiates.
 *
 * Classes/properties live in the project namespace [BASE]
 * (`https://meta.linked.archi/...`).
 */
object Conformance {

    /** Project namespace under which all framework terms live. */
    const val BASE: String = "https://meta.linked.archi"

    /**
     * Picks the BPMN metamodel to stamp: [Metamodels.BPMN_LITE] when any mapped
     * element or relationship type lives in the BPMN Lite namespace, otherwise
     * [Metamodels.BPMN2].
     */
    fun bpmnMetamodel(typeMapping: TypeMapping): String {
        // Element and relationship targets are pooled, so a BPMN Lite IRI on either side is enough
        // to switch the result.
        val mapped = typeMapping.elements.values + typeMapping.relationships.values
        // The trailing slash keeps plain BPMN IRIs from matching: $BASE/bpmn/... fails this test
        // while $BASE/bpmn-lite/metamodel#... passes. An empty mapping yields false and falls back
        // to BPMN2.
        val lite = mapped.any { it.startsWith("$BASE/bpmn-lite/") }
        return if (lite) Metamodels.BPMN_LITE else Metamodels.BPMN2
    }

    /**
     * First assertion whose predicate, resolved against [prefixes], is the IRI
     * [predicateIri]; `null` when none matches.
     */
    fun declaredAssertion(
        assertions: List<ExtensionAssertion>,
        prefixes: Map<String, String>,
        predicateIri: String
    ): ExtensionAssertion? =
        assertions.firstOrNull { assertion ->
            val resolved = ValueResolver.resolve(
                ExtensionValue.of(assertion.predicate) { prefixes[it] },
                null,
                "--ns-global-id"
            )
            // Only IRI resolutions can match. Any other Resolution kind is skipped, and the search
            // moves on to the next assertion in list order.
            resolved is Resolution.AsIri && resolved.iri == predicateIri
        }

    /**
     * Per-dialect linked-archi metamodel URI stamped into each converter's
     * output.
     */
    object Metamodels {
        /**
         * Each metamodel IRI is BASE, then a dialect path, then /metamodel#, then a fragment
         * naming the model.
         */
        const val UML2: String = "$BASE/uml/metamodel#UML2"
        const val C4: String = "$BASE/c4/metamodel#C4Model"
        /**
         * BPMN 2.0. Companion to the [BPMN_LITE] subset of the same version.
         */
        const val BPMN2: String = "$BASE/bpmn/metamodel#BPMN2"
        /**
         * BPMN Lite — the subset of [BPMN2].
         */
        const val BPMN_LITE: String = "$BASE/bpmn-lite/metamodel#BPMNLite"
        const val ARCHIMATE_3_2: String = "$BASE/archimate3/metamodel#ArchiMate3.2"
        /** ArchiMate Core, version 4. */
        const val ARCHIMATE_4: String = "$BASE/archimate4/metamodel#ArchiMate4"
        const val BACKSTAGE: String = "$BASE/backstage/metamodel#BackstageCatalog"
        /**
         * LeanIX v4 sits at leanix/metamodel while v3 nests under leanix/v3, so both share the
         * leanix path prefix.
         */
        const val LEANIX: String = "$BASE/leanix/metamodel#LeanIXv4"
        /** LeanIX Pathfinder Metamodel v3 fact-sheet model. */
        const val LEANIX_V3: String = "$BASE/leanix/v3/metamodel#LeanIXv3"
    }

    /**
     * Core view-vocabulary namespaces, per dialect plus the shared [CORE].
     */
    object ViewpointNamespaces {
        /**
         * Viewpoint namespaces end in #, so a term name is appended directly to form its IRI.
         */
        const val UML: String = "$BASE/uml/viewpoints#"
        const val C4: String = "$BASE/c4/viewpoints#"
        /** BPMN viewpoint terms. */
        const val BPMN: String = "$BASE/bpmn/viewpoints#"
        const val ARCHIMATE: String = "$BASE/archimate3/viewpoints#"
        /**
         * CORE sits directly under BASE rather than under a dialect path, matching its role as the
         * vocabulary shared across dialects.
         */
        const val CORE: String = "$BASE/core-viewpoints#"
    }
}

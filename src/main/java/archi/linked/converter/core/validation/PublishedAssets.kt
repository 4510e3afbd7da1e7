/*
 * Catalogues the ontology, SHACL shape, viewpoint and metamodel-manifest graphs the converter can
 * load, each as a name, URL and description held in one singleton. Each URL is BASE followed by a
 * path, and per-notation lists pair a notation's own graphs with the core ones. The ALL list
 * gathers the assets and feeds a private map keyed by name, which byName and names read. Object
 * properties initialize in declaration order, so each list must stay below the assets it names,
 * and the map must stay below ALL.
 */
package archi.linked.converter.core.validation

/**
 * Holds no mutable state; every member is a read-only value built once, when the object is first
 * accessed.
 */
object PublishedAssets {

    /**
     * Being a data class, two Asset values with equal name, url and description compare equal and
     * hash alike, so the same asset can sit in several lists and still match by value. The name is
     * the lookup key in byName and must be unique across ALL.
     */
    data class Asset(val name: String, val url: String, val description: String)

    /**
     * This compile-time constant is spliced into every url below, so changing it moves all assets
     * at once; for example, CORE_SHAPES gets BASE followed by /core-shapes.
     */
    const val BASE = "https://assets.modelhub.example"

    // Core
    val CORE_ONTOLOGY      = Asset("core",           "$BASE/core",              "Linked.Archi core ontology")
    val CORE_SHAPES        = Asset("core-shapes",     "$BASE/core-shapes",        "Linked.Archi core SHACL shapes")
    val CORE_VIEWPOINTS    = Asset("core-viewpoints", "$BASE/core-viewpoints",    "Linked.Archi notation-independent viewpoints")
    val ARCH_PROCESSES_ONTOLOGY = Asset("arch-processes", "$BASE/arch-processes", "Architecture processes and lifecycle stages")
    val ARCH_DECISION_ONTOLOGY = Asset("arch-decision", "$BASE/arch-decision", "Architecture decision ontology")
    val ARCH_DECISION_SHAPES = Asset("arch-decision-shapes", "$BASE/arch-decision-shapes", "Architecture decision SHACL shapes")

    // UML 2.5.1
    val UML_ONTOLOGY       = Asset("uml",             "$BASE/uml/onto",          "UML 2.5.1 ontology")
    val UML_SHAPES         = Asset("uml-shapes",      "$BASE/uml/shapes",        "UML 2.5.1 SHACL shapes")
    val UML_VIEWPOINTS     = Asset("uml-viewpoints",  "$BASE/uml/viewpoints",    "UML 2.5.1 diagram-type viewpoints")

    // C4 Model
    val C4_ONTOLOGY        = Asset("c4",              "$BASE/c4/onto",           "C4 model ontology")
    val C4_SHAPES          = Asset("c4-shapes",       "$BASE/c4/shapes",         "C4 model SHACL shapes")
    val C4_VIEWPOINTS      = Asset("c4-viewpoints",   "$BASE/c4/viewpoints",     "C4 view-kind viewpoints")
    val STRUCTURIZR_ONTOLOGY = Asset("structurizr", "$BASE/c4/structurizr", "Structurizr deployment extension ontology")
    val STRUCTURIZR_SHAPES = Asset("structurizr-shapes", "$BASE/c4/structurizr-shapes", "Structurizr deployment extension SHACL shapes")

    // Backstage catalog
    val BACKSTAGE_ONTOLOGY = Asset("backstage", "$BASE/backstage/onto", "Backstage catalog ontology")
    val BACKSTAGE_SHAPES = Asset("backstage-shapes", "$BASE/backstage/shapes", "Backstage catalog SHACL shapes")

    // LeanIX
    val LEANIX_ONTOLOGY    = Asset("leanix",          "$BASE/leanix/onto",       "LeanIX Meta Model v4 ontology")
    val LEANIX_V3_ONTOLOGY = Asset("leanix-v3",       "$BASE/leanix/v3/onto",    "LeanIX Meta Model v3 ontology")
    val LEANIX_SHAPES      = Asset("leanix-shapes",   "$BASE/leanix/shapes",     "LeanIX Meta Model SHACL shapes")
    val LEANIX_VIEWPOINTS  = Asset("leanix-viewpoints","$BASE/leanix/viewpoints", "LeanIX viewpoints")
    val LEANIX_TAXONOMY    = Asset("leanix-tax",      "$BASE/leanix/tax",        "LeanIX concept taxonomy")

    /**
     * The LeanIX shape list puts the notation's shapes first and CORE_SHAPES last. The ontology
     * list likewise ends with CORE_ONTOLOGY and carries both the v4 and v3 LeanIX ontologies plus
     * the process ontology.
     */
    val LEANIX_DEFAULT_SHAPES = listOf(LEANIX_SHAPES, CORE_SHAPES)
    val LEANIX_DEFAULT_ONTOLOGIES = listOf(LEANIX_ONTOLOGY, LEANIX_V3_ONTOLOGY, ARCH_PROCESSES_ONTOLOGY, CORE_ONTOLOGY)

    // ArchiMate 3.2
    val ARCHIMATE_ONTOLOGY             = Asset("archimate3",         "$BASE/archimate3/onto",           "ArchiMate 3 ontology")
    /**
     * This name is the bare relationships, without the archimate3 prefix its neighbours use and
     * unlike its archimate3/shapes path, so byName lookups must use relationships; the element
     * shapes likewise use elements.
     */
    val ARCHIMATE_RELATIONSHIP_SHAPES  = Asset("relationships",      "$BASE/archimate3/shapes",         "ArchiMate permitted source/target pairs")
    val ARCHIMATE_ELEMENT_SHAPES       = Asset("elements",           "$BASE/archimate3/element-shapes",  "ArchiMate element shapes")
    val ARCHIMATE_VIEWPOINTS           = Asset("archimate3-viewpoints","$BASE/archimate3/viewpoints",   "ArchiMate 3.2 viewpoints")
    val ARCHIMATE_VIEWPOINT_SHAPES     = Asset("archimate3-viewpoint-shapes","$BASE/archimate3/viewpoint-shapes", "ArchiMate viewpoint conformance SHACL shapes")

    // BPMN & OMG Suite
    val BPMN_ONTOLOGY                  = Asset("bpmn",               "$BASE/bpmn/onto",                 "BPMN 2.0.2 semantic ontology")
    val BPMN_VIEWPOINTS                = Asset("bpmn-viewpoints",    "$BASE/bpmn/viewpoints",           "BPMN diagram-kind viewpoints")
    val BPMN_DI_ONTOLOGY               = Asset("bpmn-di",            "$BASE/bpmn/di",                   "BPMN diagram interchange ontology")
    val BPMN_DI_CORE_ONTOLOGY          = Asset("bpmn-di-core",       "$BASE/bpmn/di-core",              "OMG DI abstract ontology")
    val BPMN_DC_ONTOLOGY               = Asset("bpmn-dc",            "$BASE/bpmn/dc",                   "OMG DC datatypes ontology")
    val BPMN_INFRA_ONTOLOGY            = Asset("bpmn-infra",         "$BASE/bpmn/infra",                "BPMN infrastructure ontology")
    val BPMN_SUITE_IMPORTS             = Asset("bpmn-suite",         "$BASE/bpmn/suite",                "BPMN suite owl:imports aggregator (no axioms of its own)")
    val BPMN_SHAPES                    = Asset("bpmn-shapes",        "$BASE/bpmn/onto-shapes",          "BPMN semantic SHACL shapes")
    val BPMN_DI_SHAPES                 = Asset("bpmn-di-shapes",     "$BASE/bpmn/di-shapes",            "BPMN DI SHACL shapes")
    val BPMN_DI_CORE_SHAPES            = Asset("bpmn-di-core-shapes","$BASE/bpmn/di-core-shapes",       "OMG DI SHACL shapes")
    val BPMN_DC_SHAPES                 = Asset("bpmn-dc-shapes",     "$BASE/bpmn/dc-shapes",            "OMG DC SHACL shapes")
    val BPMN_INFRA_SHAPES              = Asset("bpmn-infra-shapes",  "$BASE/bpmn/infra-shapes",         "BPMN infrastructure SHACL shapes")
    /**
     * Holds the semantic BPMN shapes plus the infrastructure and core shapes; the
     * diagram-interchange shapes are kept apart in BPMN_DI_ALL_SHAPES.
     */
    val BPMN_DEFAULT_SHAPES            = listOf(BPMN_SHAPES, BPMN_INFRA_SHAPES, CORE_SHAPES)
    val BPMN_DI_ALL_SHAPES             = listOf(BPMN_DI_SHAPES, BPMN_DI_CORE_SHAPES, BPMN_DC_SHAPES)
    /**
     * List concatenation gives a new six-element list: the three default entries followed by the
     * three DI entries, with CORE_SHAPES appearing once.
     */
    val BPMN_ALL_SHAPES                = BPMN_DEFAULT_SHAPES + BPMN_DI_ALL_SHAPES
    val BPMN_ALL_ONTOLOGIES            = listOf(BPMN_ONTOLOGY, BPMN_DI_ONTOLOGY, BPMN_DI_CORE_ONTOLOGY, BPMN_DC_ONTOLOGY, BPMN_INFRA_ONTOLOGY)

    // Metamodel manifests
    val UML_METAMODEL              = Asset("uml-metamodel",            "$BASE/uml/metamodel",             "UML 2.5.1 metamodel manifest")
    val C4_METAMODEL               = Asset("c4-metamodel",             "$BASE/c4/metamodel",              "C4 metamodel manifest")
    val BPMN_METAMODEL             = Asset("bpmn-metamodel",           "$BASE/bpmn/metamodel",            "BPMN 2.0.2 metamodel manifest")
    val BPMN_LITE_METAMODEL        = Asset("bpmn-lite-metamodel",      "$BASE/bpmn-lite/metamodel",       "BPMN Lite metamodel manifest")
    val ARCHIMATE3_METAMODEL       = Asset("archimate3-metamodel",     "$BASE/archimate3/metamodel",      "ArchiMate 3.2 metamodel manifest")
    val ARCHIMATE4_METAMODEL       = Asset("archimate4-metamodel",     "$BASE/archimate4/metamodel",      "ArchiMate 4.0 metamodel manifest")
    val BACKSTAGE_METAMODEL        = Asset("backstage-metamodel",      "$BASE/backstage/metamodel",       "Backstage catalog metamodel manifest")
    val LEANIX_METAMODEL           = Asset("leanix-metamodel",         "$BASE/leanix/metamodel",          "LeanIX Meta Model v4 metamodel manifest")
    val LEANIX_V3_METAMODEL        = Asset("leanix-v3-metamodel",      "$BASE/leanix/v3/metamodel",       "LeanIX Meta Model v3 metamodel manifest")
    /**
     * Lists all nine metamodel manifests. ALL appends this list, so a manifest added here also
     * becomes reachable through byName.
     */
    val ALL_METAMODELS             = listOf(UML_METAMODEL, C4_METAMODEL, BPMN_METAMODEL, BPMN_LITE_METAMODEL, ARCHIMATE3_METAMODEL, ARCHIMATE4_METAMODEL, BACKSTAGE_METAMODEL, LEANIX_METAMODEL, LEANIX_V3_METAMODEL)

    // ── Helper slices ───────────────────────────────────────────────────

    /** Every published viewpoint graph. */
    val ALL_VIEWPOINTS = listOf(
        CORE_VIEWPOINTS,
        UML_VIEWPOINTS,
        C4_VIEWPOINTS,
        BPMN_VIEWPOINTS,
        ARCHIMATE_VIEWPOINTS,
        LEANIX_VIEWPOINTS
    )

    /** Default shape graphs for UML input. */
    val UML_DEFAULT_SHAPES         = listOf(UML_SHAPES, CORE_SHAPES)

    /** Default shape graphs for C4 input: C4 plus the Structurizr extension shapes. */
    val C4_DEFAULT_SHAPES          = listOf(C4_SHAPES, STRUCTURIZR_SHAPES, CORE_SHAPES)
    /**
     * The C4 ontologies add the Structurizr extension and the decision ontology to the C4 one and
     * end with the core ontology, mirroring the shape list above.
     */
    val C4_DEFAULT_ONTOLOGIES      = listOf(C4_ONTOLOGY, STRUCTURIZR_ONTOLOGY, ARCH_DECISION_ONTOLOGY, CORE_ONTOLOGY)

    /** Every published asset, metamodel manifests included. */
    val ALL = listOf(CORE_ONTOLOGY, CORE_SHAPES, CORE_VIEWPOINTS, ARCH_PROCESSES_ONTOLOGY,
                     ARCH_DECISION_ONTOLOGY, ARCH_DECISION_SHAPES,
                     UML_ONTOLOGY, UML_SHAPES, UML_VIEWPOINTS,
                     C4_ONTOLOGY, C4_SHAPES, STRUCTURIZR_ONTOLOGY, STRUCTURIZR_SHAPES, C4_VIEWPOINTS,
                     BACKSTAGE_ONTOLOGY, BACKSTAGE_SHAPES,
                     LEANIX_ONTOLOGY, LEANIX_V3_ONTOLOGY, LEANIX_SHAPES, LEANIX_VIEWPOINTS, LEANIX_TAXONOMY,
                     ARCHIMATE_ONTOLOGY, ARCHIMATE_RELATIONSHIP_SHAPES, ARCHIMATE_ELEMENT_SHAPES,
                     ARCHIMATE_VIEWPOINTS, ARCHIMATE_VIEWPOINT_SHAPES,
                     BPMN_ONTOLOGY, BPMN_DI_ONTOLOGY, BPMN_DI_CORE_ONTOLOGY, BPMN_DC_ONTOLOGY,
                     BPMN_INFRA_ONTOLOGY, BPMN_SUITE_IMPORTS, BPMN_VIEWPOINTS, BPMN_SHAPES,
                     BPMN_DI_SHAPES, BPMN_DI_CORE_SHAPES, BPMN_DC_SHAPES,
                     BPMN_INFRA_SHAPES) + ALL_METAMODELS

    /**
     * associateBy keeps the last asset when two share a name, so a repeated name in ALL would hide
     * the earlier asset; the names listed here are all distinct. This map must stay below ALL so
     * that ALL is built before the map reads it.
     */
    private val byName = ALL.associateBy { it.name }

    /**
     * Matches Asset.name exactly and case-sensitively, and returns null for any name not in ALL.
     */
    fun byName(name: String): Asset? = byName[name]
    /**
     * Sorts the map keys in natural String order into a new list on each call; for example, core
     * sorts before core-shapes because a prefix orders first.
     */
    fun names(): List<String> = byName.keys.sorted()
}

package com.valronor.reaxysapi.interactions.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Static lookup tables, built once at class load. They map an output fact (root node) and an end
 * field name to the field's nesting nodes, and tell which nesting nodes root level-1 or level-2
 * correlated subsets. The outer maps are unmodifiable.
 */
public final class XmlDataCorrelationTable {

  /**
   * Parsed form of one path from the correlation list: root node, one or two nesting nodes, then
   * the end field.
   */
  private static class CorrelationDescriptor {
    private final String dataFieldName;
    private final String rootNode;
    private final List<String> nestingNodes;

    /**
     * Build node path from a slash-separated field path: root node, nesting nodes, end field.
     * @param path
     *            Field path with 1 or 2 nesting nodes between root node and end field.
     */
    CorrelationDescriptor(final String path){
      // Adjacent, leading and trailing slashes yield no empty tokens, so "A//B/C" counts as three
      // nodes.
      final String[] nodes = StringUtils.split(path, '/');

      // Three nodes mean one nesting node and four mean two. For example, "CIT/CIT01/CIT.DOI"
      // gives root CIT, nesting [CIT01] and field CIT.DOI, while "RXD/RXDS01/RXD02/RXD.SRCT" gives
      // nesting [RXDS01, RXD02].
      if(nodes.length < 3) {
        throw new IllegalArgumentException("Non-nested field or corrupted path in pathes init list: " + path);
      } else if (nodes.length > 4) {
        throw new IllegalArgumentException("Nesting with level > 2 presents within the list, while level = 2 is the maximum supported: " + path);
      }

      this.dataFieldName = nodes[nodes.length - 1];
      this.rootNode = nodes[0];
      // Capacity 2 matches the deepest nesting the constructor accepts.
      this.nestingNodes = new ArrayList<String>(2);

      for(int i = 1; i < nodes.length - 1 ; ++i){
        this.nestingNodes.add(nodes[i]);
      }
    }

    /**
     * List of nodes in their nesting order: from top to bottom. Up to 2 levels supported.
     * @return The list of nesting field-nodes without top root and without end field node.
     */
    public List<String> getNestingNodes(){
      // Returns the descriptor's own list. getNestingNodeNames hands callers a copy of it.
      return this.nestingNodes;
    }

  }

  /**
   * Value for a node, that denotes own root by correlation to itself.
   */
  public static final String CORR_SELF = "%THIS%";

  private static final Map<String, Map<String, CorrelationDescriptor>> OUTPUT_FACT_VS_FIELD_CORRELATIONS;
  static {
    // A path with no nesting node or more than two throws here during class initialization, so the
    // class fails to load (ExceptionInInitializerError) instead of failing at lookup time.
    OUTPUT_FACT_VS_FIELD_CORRELATIONS = Collections.unmodifiableMap(createCorrelationsTable());
  }

  /**
   * Generate correlation table: for each output fact (root node) a map from end field name to its correlation descriptor.
   * @return Map of root node name to the descriptors of its correlated fields.
   */
  private static Map<String, Map<String, CorrelationDescriptor>> createCorrelationsTable() {
    // Each entry is ROOT/NEST/FIELD or ROOT/NEST1/NEST2/FIELD. The first token becomes the output
    // fact key and the last token the end field name.
    final List<String> correlatedFields
      = Arrays.asList( "ADSM/ADSM01/ADSM.PA"
        ,"ADSM/ADSM01/ADSM.PB"
        ,"ASSAY/ASSAY01/ASSAY.BTYPE"
        ,"ASSAY/ASSAY01/ASSAY.MAT"
        ,"ASSM/ASSM01/ASSM.PA"
        ,"ASSM/ASSM01/ASSM.PB"
        ,"AZE/AZE01/AZE.PA"
        ,"AZE/AZE01/AZE.PB"
        ,"BIOD/BIOD01/BIOD.DP"
        ,"BIOD/BIOD01/BIOD.XRN"
        ,"BIOM/BIOM01/BIOM.ALLELE1"
        ,"BIOM/BIOM01/BIOM.ALLELE2"
        ,"BIOM/BIOM01/BIOM.GENOPERC"
        ,"BIOM/BIOM01/BIOM.GENOTYPE"
        ,"BIOM/BIOM02/BIOM.MTZNAME"
        ,"BIOM/BIOM02/BIOM.MTZPERC"
        ,"BIOM/BIOM02/BIOM.MTZRN"
        ,"BIOM/BIOM02/BIOM.MTZTARGET"
        ,"BIOM/BIOM02/BIOM.MTZTYPE"
        ,"BIOM/BIOM03/BIOM.FEEDDURAT"
        ,"BIOM/BIOM03/BIOM.FEEDING"
        ,"BIOM/BIOM03/BIOM.FEEDTYPE"
        ,"BSPM/BSPM01/BSPM.PA"
        ,"BSPM/BSPM01/BSPM.PB"
        ,"CAT/CAT01/CAT.CCN"
        ,"CAT/CAT01/CAT.CCXRN"
        ,"CDER/CDER01/CDER.CDER"
        ,"CDER/CDER01/CDER.XRN"
        ,"CIT/CIT01/CIT.ARTNO"
        ,"CIT/CIT01/CIT.CC"
        ,"CIT/CIT01/CIT.CITBY"
        ,"CIT/CIT01/CIT.CO"
        ,"CIT/CIT01/CIT.DOI"
        ,"CIT/CIT01/CIT.EDT"
        ,"CIT/CIT01/CIT.ISB"
        ,"CIT/CIT01/CIT.ISSN"
        ,"CIT/CIT01/CIT.JT"
        ,"CIT/CIT01/CIT.JTS"
        ,"CIT/CIT01/CIT.JTW"
        ,"CIT/CIT01/CIT.LA"
        ,"CIT/CIT01/CIT.LO"
        ,"CIT/CIT01/CIT.NB"
        ,"CIT/CIT01/CIT.PAG"
        ,"CIT/CIT01/CIT.PUB"
        ,"CIT/CIT01/CIT.PY"
        ,"CIT/CIT01/CIT.SCOPUS"
        ,"CIT/CIT01/CIT.URES"
        ,"CIT/CIT01/CIT.VL"
        ,"CIT/CIT02/CIT.PCC"
        ,"CIT/CIT02/CIT.PK"
        ,"CIT/CIT02/CIT.PLA"
        ,"CIT/CIT02/CIT.PN"
        ,"CIT/CIT02/CIT.PPY"
        ,"COMPTAB/COMPTAB01/COMPTAB.ASSAY"
        ,"COMPTAB/COMPTAB01/COMPTAB.ATYPE"
        ,"CPEM/CPEM01/CPEM.PA"
        ,"CPEM/CPEM01/CPEM.PB"
        ,"DAT/DAT01/DAT.CID"
        ,"DAT/DAT01/DAT.CTYPE"
        ,"DAT/DAT02/DAT.TDETAILS"
        ,"DAT/DAT02/DAT.TID"
        ,"DAT/DAT02/DAT.TKEY"
        ,"DAT/DAT02/DAT.TNAME"
        ,"DAT/DAT02/DAT.TNATURE"
        ,"DAT/DAT02/DAT.TROLE"
        ,"DAT/DAT02/DAT.TSKEY"
        ,"DAT/DAT02/DAT.TSPECIE"
        ,"DAT/DAT02/DAT.TSUBUNIT"
        ,"DAT/DAT02/DAT.TTRANSFECT"
        ,"DAT/DAT03/DAT.CLPHASE"
        ,"DAT/DAT03/DAT.MDOSE"
        ,"DAT/DAT03/DAT.MNAME"
        ,"DAT/DAT03/DAT.MREGIM"
        ,"DAT/DAT03/DAT.MRN"
        ,"DAT/DAT03/DAT.MROUTE"
        ,"DAT/DAT04/DAT.SDOSE"
        ,"DAT/DAT04/DAT.SNAME"
        ,"DAT/DAT04/DAT.SRN"
        ,"DAT/DAT05/DAT.BCELL"
        ,"DAT/DAT05/DAT.BID"
        ,"DAT/DAT05/DAT.BNAME"
        ,"DAT/DAT05/DAT.BPART"
        ,"DAT/DAT05/DAT.BSPECIE"
        ,"DAT/DAT05/DAT.BSTATE"
        ,"DAT/DAT05/DAT.BTISSUE"
        ,"DAT/DAT06/DAT.MCNAME"
        ,"DAT/DAT06/DAT.MCRN"
        ,"DP/DP01/DP.CRSOL"
        ,"DP/DP01/DP.SOLM"
        ,"ECDH/ECDH01/ECDH.DP"
        ,"ECDH/ECDH01/ECDH.XRN"
        ,"ECDP/ECDP01/ECDP.DP"
        ,"ECDP/ECDP01/ECDP.XRN"
        ,"ECT/ECT01/ECT.META"
        ,"ECT/ECT01/ECT.XRN"
        ,"EDM/EDM01/EDM.PA"
        ,"EDM/EDM01/EDM.PB"
        ,"ENEM/ENEM01/ENEM.PA"
        ,"ENEM/ENEM01/ENEM.PB"
        ,"HHDG/HHDG01/HHDG.CN"
        ,"HHDG/HHDG01/HHDG.XRN"
        ,"IDE/IDE01/IDE.FMF"
        ,"IDE/IDE01/IDE.FXRN"
        ,"IDE/IDE02/IDE.CCAT"
        ,"IDE/IDE02/IDE.CCC"
        ,"IDE/IDE02/IDE.CCN"
        ,"IDE/IDE02/IDE.CCXRN"
        ,"IDE/IDE03/IDE.CORN"
        ,"IDE/IDE03/IDE.COSRC"
        ,"IR/IR01/IR.INT"
        ,"IR/IR01/IR.SIG"
        ,"KWD/KWD01/KWD.AUT"
        ,"KWD/KWD01/KWD.BTC"
        ,"KWD/KWD01/KWD.CCV"
        ,"KWD/KWD01/KWD.DRG"
        ,"KWD/KWD01/KWD.FDE"
        ,"KWD/KWD01/KWD.GDE"
        ,"KWD/KWD01/KWD.KW"
        ,"KWD/KWD01/KWD.LINK"
        ,"KWD/KWD01/KWD.MED"
        ,"KWD/KWD01/KWD.OID"
        ,"KWD/KWD01/KWD.ONAME"
        ,"KWD/KWD01/KWD.SPC"
        ,"KWD/KWD01/KWD.SUBLINK"
        ,"KWD/KWD02/KWD.TRCTRY"
        ,"KWD/KWD02/KWD.TRMANU"
        ,"KWD/KWD02/KWD.TRNAME"
        ,"LLSM/LLSM01/LLSM.PA"
        ,"LLSM/LLSM01/LLSM.PB"
        ,"LSSM/LSSM01/LSSM.PA"
        ,"LSSM/LSSM01/LSSM.PB"
        ,"LSSM/LSSM01/LSSM.SCOMP"
        ,"LSSM/LSSM01/LSSM.SXRN"
        ,"LVSM/LVSM01/LVSM.PA"
        ,"LVSM/LVSM01/LVSM.PB"
        ,"MB/MB01/MB.MBR"
        ,"MB/MB01/MB.MBS"
        ,"MB/MB01/MB.MBT"
        ,"MB/MB02/MB.MBC"
        ,"MB/MB02/MB.MBD"
        ,"MB/MB02/MB.MBE"
        ,"MB/MB03/MB.MBM"
        ,"MB/MB03/MB.MBN"
        ,"MB/MB03/MB.MBO"
        ,"MECM/MECM01/MECM.PA"
        ,"MECM/MECM01/MECM.PB"
        ,"MP/MP01/MP.AMNT"
        ,"MP/MP01/MP.CSOL"
        ,"MS/MS01/MS.INT"
        ,"MS/MS01/MS.SIG"
        ,"NMR/NMR01/NMR.INT"
        ,"NMR/NMR01/NMR.SIG"
        ,"NMR/NMR01/NMR.SIGTYP"
        ,"ODM/ODM01/ODM.PA"
        ,"ODM/ODM01/ODM.PB"
        ,"PBIB/PBIB01/PBIB.PRD"
        ,"PBIB/PBIB01/PBIB.PRNR"
        ,"PBIB/PBIB02/PBIB.FAP"
        ,"PBIB/PBIB02/PBIB.FFD"
        ,"PBIB/PBIB02/PBIB.FIDX"
        ,"PBIB/PBIB02/PBIB.FPD"
        ,"PBIB/PBIB02/PBIB.FPN"
        ,"PBIB/PBIB02/PBIB.FPSTAT"
        ,"PHARM/PHARM01/PHARM.META"
        ,"PHARM/PHARM01/PHARM.XRN"
        ,"POT/POT01/POT.PRO"
        ,"POT/POT01/POT.PXRN"
        ,"PROTN/PROTN01/PROTN.MAAFIRST"
        ,"PROTN/PROTN01/PROTN.MAALAST"
        ,"PROTN/PROTN01/PROTN.MELT"
        ,"PROTN/PROTN01/PROTN.MORDER"
        ,"PROTN/PROTN01/PROTN.MPOSFIRST"
        ,"PROTN/PROTN01/PROTN.MPOSLAST"
        ,"PROTN/PROTN01/PROTN.MTYPE"
        ,"RSTR/RSTR01/RSTR.PA"
        ,"RSTR/RSTR01/RSTR.PB"
        ,"RX/RX01/RX.RCT"
        ,"RX/RX01/RX.RXRN"
        ,"RX/RX02/RX.PRO"
        ,"RX/RX02/RX.PXRN"
        ,"RX/RX03/RX.BCODE"
        ,"RX/RX03/RX.MCODE"
        ,"RX/RX03/RX.NCODE"
        ,"RX/RX04/RX.BFREQ"
        ,"RX/RX04/RX.BIN"
        ,"RX/RX04/RX.BNAME"
        ,"RX/RX04/RX.BRANGE"
        ,"RX/RX04/RX.INFO"
        ,"RX/RX04/RX.QRY0"
        ,"RX/RX04/RX.QRY1"
        ,"RX/RX04/RX.QRY2"
        ,"RX/RX04/RX.QRY3"
        ,"RX/RX04/RX.QRY4"
        ,"RX/RX04/RX.QRY5"
        ,"RX/RX04/RX.QRY6"
        ,"RX/RX04/RX.QRY7"
        ,"RX/RX04/RX.QRY8"
        ,"RX/RX04/RX.QRY9"
        ,"RX/RX04/RX.TRANS"
        ,"RX/RX05/RX.XTTID"
        ,"RX/RX05/RX.XTTRN"
        ,"RXD/RXD01/RXD.NYD"
        ,"RXD/RXD01/RXD.YD"
        ,"RXD/RXD01/RXD.YDO"
        ,"RXD/RXD01/RXD.YPRO"
        ,"RXD/RXD01/RXD.YXRN"
        ,"RXD/RXDS01/RXD.COM"
        ,"RXD/RXDS01/RXD.COND"
        ,"RXD/RXDS01/RXD.DED"
        ,"RXD/RXDS01/RXD.LCN"
        ,"RXD/RXDS01/RXD.NAME"
        ,"RXD/RXDS01/RXD.P"
        ,"RXD/RXDS01/RXD.PARENTLINK"
        ,"RXD/RXDS01/RXD.PARENTREF"
        ,"RXD/RXDS01/RXD.PH"
        ,"RXD/RXDS01/RXD.PRT"
        ,"RXD/RXDS01/RXD.RGTCAT"
        ,"RXD/RXDS01/RXD.RXDES"
        ,"RXD/RXDS01/RXD.SPH"
        ,"RXD/RXDS01/RXD.STG"
        ,"RXD/RXDS01/RXD.SUB"
        ,"RXD/RXDS01/RXD.T"
        ,"RXD/RXDS01/RXD.TAG"
        ,"RXD/RXDS01/RXD.TIM"
        ,"RXD/RXDS01/RXD.TYP"
        ,"RXD/RXDS01/RXD02/RXD.SRCT"
        ,"RXD/RXDS01/RXD02/RXD.SXRN"
        ,"RXD/RXDS01/RXD03/RXD.RGT"
        ,"RXD/RXDS01/RXD03/RXD.RGTXRN"
        ,"RXD/RXDS01/RXD04/RXD.CAT"
        ,"RXD/RXDS01/RXD04/RXD.CATXRN"
        ,"RXD/RXDS01/RXD05/RXD.SOL"
        ,"RXD/RXDS01/RXD05/RXD.SOLXRN"
        ,"SOLM/SOLM01/SOLM.PA"
        ,"SOLM/SOLM01/SOLM.PB"
        ,"SUBUNIT/SUBUNIT01/SUBUNIT.PMID"
        ,"SUBUNIT/SUBUNIT01/SUBUNIT.PMPROT"
        ,"SUBUNIT/SUBUNIT01/SUBUNIT.PMSPECIE"
        ,"TARGET/TARGET01/TARGET.ASSAY"
        ,"TARGET/TARGET01/TARGET.ATYPE"
        ,"TRAM/TRAM01/TRAM.PA"
        ,"TRAM/TRAM01/TRAM.PB"
        ,"UV/UV01/UV.AM"
        ,"UV/UV01/UV.EAC"
        ,"UV/UV01/UV.LOGE"
      );

    final Map<String, Map<String, CorrelationDescriptor>> res
      = new HashMap<String, Map<String, CorrelationDescriptor>>();

    correlatedFields.forEach(fld -> {
      final CorrelationDescriptor descr = new CorrelationDescriptor(fld);
      // Groups descriptors by root node. End field names must be unique per root, because a
      // repeated name replaces the earlier descriptor without error.
      res.compute(descr.rootNode, (k, v) -> {
        Map<String, CorrelationDescriptor> val = v;
        if(v == null) {
          val = new HashMap<String, CorrelationDescriptor>();
        }
        val.put(descr.dataFieldName, descr);
        return val;
      });
    });

    return res;
  }

  // Per output fact: the nesting nodes that are roots of level-1 and level-2 correlated subsets.
  private static final Map<String, Set<String>> OUTPUT_FACT_VS_L1_ROOTS;
  private static final Map<String, Set<String>> OUTPUT_FACT_VS_L2_ROOTS;

  static {
    // This block reads OUTPUT_FACT_VS_FIELD_CORRELATIONS, so it must stay below the block that
    // assigns it. Static initializers run in textual order, and swapping them would hit a null
    // map.
    final Map<String, Set<String>> l1Roots = new HashMap<String, Set<String>>();
    final Map<String, Set<String>> l2Roots = new HashMap<String, Set<String>>();
    OUTPUT_FACT_VS_FIELD_CORRELATIONS.keySet().forEach(outputFact -> {
      final Map<String, Set<String>> lvl1Subsets = new HashMap<String, Set<String>>();
      final Map<String, Map<String, Set<String>>> lvl2Subsets = new HashMap<String, Map<String, Set<String>>>();
      populateCorrelationTables(outputFact, lvl1Subsets, lvl2Subsets);
      // Only the key sets are kept, and the level-2 sub-node grouping is dropped. The sets are
      // views of the per-fact maps, which nothing changes after populateCorrelationTables returns.
      l1Roots.put(outputFact, lvl1Subsets.keySet());
      l2Roots.put(outputFact, lvl2Subsets.keySet());
    });
    OUTPUT_FACT_VS_L1_ROOTS = Collections.unmodifiableMap(l1Roots);
    OUTPUT_FACT_VS_L2_ROOTS = Collections.unmodifiableMap(l2Roots);
  }

  /**
   * Get ordered queue of the nesting hierarchy for the given field performing looking for the field
   * to determine whether it has some correlations and how deep its nesting is.
   *
   * @param outputFact
   *            The output fact which is at the same node root level, as the field denoted by the name is at.
   * @param endField
   *            The name of field, nesting for which is being retrieved.
   *
   * @return
   * The nesting nodes of the field from top to bottom, or an empty list if endField is not correlated.
   * Nesting nodes list is never null.
   */
  public static LinkedList<String> getNestingNodeNames(final String outputFact, final String endField) {
    // Returns a new list on every call, empty when either the fact or the field is unknown, so
    // callers may consume or alter it without touching the table.
    return Optional
            .ofNullable(OUTPUT_FACT_VS_FIELD_CORRELATIONS.get(outputFact))
              .map(m -> m.get(endField))
            .map(CorrelationDescriptor::getNestingNodes)
            .map(nds -> new LinkedList<String>(nds))
            .orElse(new LinkedList<String>());
  }

  /**
   * Checks whether the given node is a root node for level-1 subsets of certain output facts.
   *
   * @param outputFact
   *            The output fact to look in.
   * @param rootNodeName
   *            The node name to check.
   * @return true if the node roots a level-1 subset of the output fact.
   */
  public static boolean isL1Root(final String outputFact, final String rootNodeName) {
    // An unknown output fact gives false rather than an error.
    return Optional.ofNullable(OUTPUT_FACT_VS_L1_ROOTS.get(outputFact))
            .map(roots -> roots.contains(rootNodeName))
            .orElse(false);
  }

  /**
   * Checks whether the given node is a root node for level-2 subsets of certain output facts.
   *
   * @param outputFact
   *            The output fact to look in.
   * @param rootNodeName
   *            The node name to check.
   * @return true if the node roots a level-2 subset of the output fact.
   */
  public static boolean isL2Root(final String outputFact, final String rootNodeName) {
    // An unknown output fact gives false rather than an error.
    return Optional.ofNullable(OUTPUT_FACT_VS_L2_ROOTS.get(outputFact))
            .map(roots -> roots.contains(rootNodeName))
            .orElse(false);
  }


  /**
   * Key set of the fact's field map, or an empty set for a fact with no correlated fields.
   */
  private static Set<String> getFactNestedFields(final String outputFact) {
    return Optional.ofNullable(OUTPUT_FACT_VS_FIELD_CORRELATIONS.get(outputFact))
            .map(m -> m.keySet())
            .orElse(Collections.emptySet());
  }

  /**
   * Splits the correlated fields of the given output fact into level-1 and level-2 subsets.
   * <p>
   * Fields with a single nesting node are grouped by that node in the level-1 subsets, unless the node is already
   * a level-2 root, in which case they go under {@link #CORR_SELF} of that root.
   * Fields with two nesting nodes are grouped by the top node and then by the second node in the level-2 subsets.
   * </p>
   * @param outputFact
   *            The output fact whose fields are processed.
   * @param lvl1Subsets
   *            Filled with level-1 root nodes mapped to their end fields.
   * @param lvl2Subsets
   *            Filled with level-2 root nodes mapped to their sub-nodes (or {@link #CORR_SELF}) and end fields.
   * @throws IllegalStateException
   *             Invalid nesting depth.
   */
  private static void populateCorrelationTables(final String outputFact, final Map<String, Set<String>> lvl1Subsets, final Map<String, Map<String, Set<String>>> lvl2Subsets)
          throws IllegalStateException {
    // Each field lands in exactly one place: a level-1 subset, a level-2 sub-node, or CORR_SELF of
    // a level-2 root.
    for (final String endField : getFactNestedFields(outputFact)) {
      final List<String> nestingNodes = getNestingNodeNames(outputFact, endField);
      if (nestingNodes != null && !nestingNodes.isEmpty()) {
        if (nestingNodes.size() > 2) {
          throw new IllegalStateException(new StringBuilder("Nesting depth exceeds 2. for ").append(endField).toString());

        } else if (nestingNodes.size() == 1) {
          Set<String> endFields = null;
          // A node that already roots level-2 subsets keeps its direct fields under CORR_SELF
          // instead of also becoming a level-1 root.
          if (lvl2Subsets.containsKey(nestingNodes.get(0))) {
            endFields = lvl2Subsets.get(nestingNodes.get(0)).computeIfAbsent(CORR_SELF, k -> new HashSet<String>());
          } else {
            endFields = lvl1Subsets.computeIfAbsent(nestingNodes.get(0), k -> new HashSet<String>());
          }
          endFields.add(endField);

        } else if (nestingNodes.size() == 2) {
          /* Process subfields of group. */
          final Map<String, Set<String>> nestedSubstes = lvl2Subsets
                  .computeIfAbsent(nestingNodes.get(0), k -> new HashMap<String, Set<String>>());

          // Fields are visited in HashMap order, so one-node fields of this root may already be in
          // the level-1 subsets. They are moved under CORR_SELF, so the node ends up only as a
          // level-2 root. Together with the check in the one-node branch, this makes the result
          // independent of visiting order. For example, RXD.COM and RXD.SRCT both make RXDS01 a
          // level-2 root, with RXD.COM under CORR_SELF and RXD.SRCT under RXD02.
          final Set<String> endFields = lvl1Subsets.remove(nestingNodes.get(0));
          if (endFields != null) {
            // Move out previously stored single correlation, if discovered one more child for the same root node.
            nestedSubstes.compute(CORR_SELF, (k, v) -> {
              Set<String> rootSubset = v;
              if (rootSubset == null) {
                rootSubset = new HashSet<String>();
              }
              rootSubset.addAll(endFields);
              return rootSubset;
            });
          }

          // A field with two nesting nodes is grouped under its second node within the top node's
          // level-2 map.
          nestedSubstes.compute(nestingNodes.get(1), (k, v) -> {
            Set<String> lvl2Subset = v;
            if (lvl2Subset == null) {
              lvl2Subset = new HashSet<String>();
            }
            lvl2Subset.add(endField);
            return lvl2Subset;
          });
        }
      } // no processing for the fields without correlated nodes
    }
  }

  /**
   * Holds only static tables and cannot be instantiated.
   */
  private XmlDataCorrelationTable() {
  }

}

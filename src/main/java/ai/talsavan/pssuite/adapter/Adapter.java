/*
 * Serves JSON requests, named by an operation string, by calling into a host application's classes
 * in the same JVM through reflection, using signature strings resolved once when the adapter is
 * built. The constructor finds the host class loader, resolves each capability's signatures into
 * method, constructor and constant caches, and records one boolean per capability; later code
 * reaches the host only through invoke, construct and cached getters, and require refuses work for
 * unsupported capabilities. Read operations turn host objects into ordered field maps, each with a
 * SHA-256 fingerprint, while writeNote creates one progress note under a patient checkout.
 * Appointment reads fill a shared set of patient ids that patient reads are limited to, and hello
 * clears that set when the signed-in user changes.
 */
package ai.talsavan.pssuite.adapter;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

// Reflective request-response adapter into PS Suite. Dates travel as ISO text.
// Writes are limited to creating new ProgressNote pieces.
public final class Adapter implements BiFunction<String, String, String> {

  /**
   * Reported to callers as adapterVersion in the hello response.
   */
  static final String VERSION = "5.1";
  /**
   * Upper bound on the inclusive day count accepted by dates(). A start equal to the end counts as
   * 1 day, so a range may span at most 31 calendar days.
   */
  private static final int MAX_DAYS = 31;
  /**
   * Most ids one patients read may ask for. A longer list is refused whole as bad_request rather
   * than trimmed.
   */
  private static final int MAX_PATIENTS = 200;
  /**
   * When the known patient set holds more than this many ids, rememberPatients empties it before
   * adding the next batch of ids.
   */
  private static final int MAX_KNOWN_PATIENTS = 100_000;
  /**
   * Passed to isFeatureActivated in apptAccess. Schedule reads fail with schedule_disabled unless
   * the host reports this feature active.
   */
  private static final int SCHEDULE_FEATURE = 2;
  /**
   * Longest note text writeNote accepts. It also bounds span ends indirectly, because a span may
   * not end past the text.
   */
  private static final int MAX_NOTE_CHARS = 100_000;
  /**
   * The whole text must match: "talsavan:" followed by exactly 36 lowercase hex digits or hyphens.
   */
  private static final Pattern NOTE_XREF = Pattern.compile("talsavan:[0-9a-f-]{36}");

  /**
   * Signature strings follow one format: "class#method(params)" for methods,
   * "class#<init>(params)" for constructors, and "class#FIELD" with no parentheses for a static
   * field read as a constant. Parameters are fully qualified names, with "[I" for int[] and
   * "[L...;" for object arrays.
   */
  private static final String NM_DATE = "netmedical.util.NmDate";
  private static final String APPOINTMENT = "netmedical.appointments.Appointment";
  private static final String BACKGROUND = "netmedical.appointments.BackgroundAppointmentDTO";
  private static final String PROVIDER = "netmedical.appointments.Provider";
  static final String PATIENT = "com.terida.netmedical.dto.PatientDTO";
  private static final String ADDRESS = "netmedical.addressbook.AddressDTO";
  private static final String PROGRESS_NOTE = "netmedical.nmr.patientpieces.ProgressNote#<init>(java.lang.String)";
  private static final String CONFLICT_ERROR =
      "netmedical.server.checkout.CheckoutRequest$ConflictHandlingRule#ERROR";
  private static final String STYLED_TEXT =
      "netmedical.nmr.util.styledtext.StyledText#<init>(java.lang.String,java.util.List)";
  private static final String APPLIED_STYLE =
      "netmedical.nmr.util.styledtext.AppliedStyle#<init>(int,int,java.lang.String,java.lang.Object)";
  private static final String SET_STYLED_TEXT =
      "netmedical.nmr.patientpieces.ProgressNote#setStyledText(netmedical.nmr.util.styledtext.StyledText,boolean)";
  /**
   * Maps the style names a request may use to the constant signatures for those styles. A span
   * whose style is not a key here drops all styling from the note.
   */
  private static final Map<String, String> NOTE_STYLES = new HashMap<>();
  /**
   * A request with more spans than this gets a plain note rather than an error.
   */
  private static final int MAX_NOTE_STYLES = 5_000;

  /**
   * Each capability name maps to every signature it needs. Insertion order is kept so hello
   * reports capabilities in this order, and the constructor resolves each list into the caches.
   */
  private static final Map<String, String[]> CAPABILITIES = new LinkedHashMap<>();
  static {
    // NOTE_STYLES must be filled before the styled_notes entry below reads it. Otherwise that
    // entry would hold null signatures.
    NOTE_STYLES.put("bold", "netmedical.nmr.util.styledtext.AppliedStyle#kBold");
    NOTE_STYLES.put("italic", "netmedical.nmr.util.styledtext.AppliedStyle#kItalic");
    CAPABILITIES.put("session", new String[] {
        "netmedical.application.UserSession#getUser()",
        "netmedical.users.User#getID()",
        "netmedical.users.User#getFirstName()",
        "netmedical.users.User#getSurname()",
        "netmedical.users.User#isDoctor()",
        "netmedical.users.User#isAdministratorAuthority()",
        "netmedical.users.User#isActive()",
        "netmedical.application.ClinicInfo#getClinicIdentifierStatic()",
        "netmedical.application.ClinicInfo#getSiteNameStatic()",
        "netmedical.application.ClinicInfo#getSiteNumberStatic()"});
    CAPABILITIES.put("schedule", new String[] {
        "netmedical.shared.access.AccessProvider#access()",
        "netmedical.shared.access.AccessProvider#getApptAccess()",
        "netmedical.appointments.AppointmentAccessI#RmiGetProviderInfo()",
        "netmedical.appointments.AppointmentAccessI#RmiReadAppts("
            + "[Lnetmedical.util.NmDate;,[I,boolean,boolean)",
        "netmedical.appointments.AppointmentAccessI#RmiReadBackgroundAppts("
            + "[Lnetmedical.util.NmDate;,[I)",
        "netmedical.shared.FeatureManager#getInstance()",
        "netmedical.shared.FeatureManager#isFeatureActivated(int)",
        "netmedical.security.SecurityPrefs#isSensitiveMachine()",
        "netmedical.util.NmDate#getDateObject()",
        "netmedical.util.NmDate#<init>(java.time.LocalDate)"});
    CAPABILITIES.put("patients", new String[] {
        "netmedical.shared.access.AccessProvider#access()",
        "netmedical.shared.access.AccessProvider#getPatientAccess()",
        "netmedical.demographics.PatientAccessI#RmiLoadBunch(java.util.Collection)",
        "netmedical.security.SecurityPrefs#isSensitiveMachine()",
        "netmedical.util.NmDate#getDateObject()"});
    CAPABILITIES.put("notes", new String[] {
        "netmedical.application.UserSession#getUser()",
        "netmedical.users.User#getID()",
        "netmedical.users.User#canWrite()",
        "netmedical.users.User#canEditNotes()",
        "netmedical.users.User#getInitials()",
        "netmedical.shared.access.AccessProvider#access()",
        "netmedical.shared.access.AccessProvider#getNmrAccess()",
        "netmedical.nmr.NMRAccessI#RmiReadPatient(int)",
        "netmedical.nmr.NMRPatientDataTransfer#getPatient()",
        "netmedical.server.checkout.Checkoutable#RmiCheckOutData("
            + "netmedical.client.callbacks.uicallbacks.CallbackI,"
            + "netmedical.server.checkout.CheckoutRequest,java.lang.Exception)",
        "netmedical.server.checkout.Checkoutable#RmiCheckInData("
            + "[Lnetmedical.server.checkout.CheckoutToken;)",
        "netmedical.server.checkout.PatientCheckoutType#EDIT_NOTE(netmedical.nmr.PatientPiece)",
        "netmedical.server.checkout.CheckoutRequestBuilder#access()",
        "netmedical.server.checkout.CheckoutRequestBuilder#createPatientCheckoutRequest("
            + "netmedical.server.checkout.PatientCheckoutType,int,"
            + "netmedical.server.ClientID,java.lang.String,"
            + "netmedical.server.checkout.CheckoutRequest$ConflictHandlingRule)",
        CONFLICT_ERROR,
        "netmedical.client.callbacks.ClientFirewallSafeCallbackManager#access()",
        "netmedical.client.callbacks.ClientFirewallSafeCallbackManager#getClientID()",
        PROGRESS_NOTE,
        "netmedical.nmr.PatientNote#setExternalXRefId(java.lang.String)",
        "netmedical.nmr.PatientNote#getExternalXRefId()",
        "com.terida.netmedical.dto.AbstractDTO#getIdAsInt()",
        "netmedical.nmr.NMRPatientI#getPatNum()",
        "netmedical.nmr.NMRPatientI#getPieces()",
        "netmedical.nmr.NMRPatientI#getNewPieces()",
        "netmedical.nmr.NMRPatientI#getDeletedPieces()",
        "netmedical.nmr.NMRPatientI#addNewPiece("
            + "netmedical.nmr.PatientPiece,netmedical.nmr.PatientPieceInitialsValues)",
        "netmedical.nmr.PatientPieceInitialsValues#getValuesFromClientUI()",
        "netmedical.application.ClientUtils#savePatient("
            + "netmedical.server.checkout.CheckoutToken,netmedical.nmr.NMRPatientI)",
        "netmedical.application.NMRModule#access()",
        "netmedical.application.NMRModule#getBrowsers()",
        "netmedical.nmr.PatientBrowser#getPatNum()",
        "netmedical.nmr.PatientBrowser#getUI()",
        "netmedical.nmr.PatientBrowserUI#isVisible()"});
    // Reuses the same strings as NOTE_STYLES. This lets constant(style) find the resolved style
    // values in the constants map by the key the request maps to.
    CAPABILITIES.put("styled_notes", new String[] {
        STYLED_TEXT, APPLIED_STYLE, SET_STYLED_TEXT,
        NOTE_STYLES.get("bold"), NOTE_STYLES.get("italic")});
    CAPABILITIES.put("address_book", new String[] {
        "netmedical.shared.access.AccessProvider#access()",
        "netmedical.shared.access.AccessProvider#getAddressAccess()",
        "netmedical.addressbook.AddressAccessI#RmiGetAddressesWithPhysNum()"});
    // Arrays defined alongside the chart reader are resolved the same way, so their entries must
    // follow the same signature format.
    CAPABILITIES.put("charts", ChartReader.SPECS);
    CAPABILITIES.put("history", ChartReader.HISTORY_SPECS);
    CAPABILITIES.put("doctor_patients", ChartReader.DOCTOR_SPECS);
    CAPABILITIES.put("active_patients", new String[] {
        ChartReader.PATIENT_STATUS});
  }

  /**
   * Each row is {output key, public no-arg getter name, optional third marker}. A missing getter
   * with a marker makes the capability false, while a missing getter without one is left out of
   * records. Row 0 must stay the provider id, because doctorOf and providerIds read getters at
   * index 0.
   */
  private static final String[][] PROVIDER_FIELDS = {
      {"id", "getId", "required"}, {"name", "getName"}, {"active", "isActive"}};
  /**
   * The "patientId" key is what rememberPatients reads. Renaming it would stop appointment reads
   * from making patients loadable.
   */
  private static final String[][] APPOINTMENT_FIELDS = {
      {"id", "getId", "required"}, {"patientId", "getPatNum", "required"},
      {"providerId", "getProviderID", "required"},
      {"secondaryProviderId", "getSecondaryProviderID"},
      {"date", "getDate", "required"}, {"hour", "getHour", "required"},
      {"minute", "getMinute", "required"}, {"duration", "getDuration", "required"},
      {"details", "getDetails"}, {"comments", "getComments"}, {"alert", "getApptAlert"},
      {"type", "getApptType"}, {"patientStatus", "getPatientStatus"},
      {"cancelled", "isCancelled"}, {"deleted", "isDeleted", "required"},
      {"noShow", "isNoShow"},
      {"modifiedAt", "getModificationDate"},
      {"bookedAt", "getBookingDateTime"}, {"stopDate", "getStopDate"},
      {"weekday", "getWeekdayNum"}, {"template", "isDefaultAppt"},
      {"repeatId", "getRepeatApptID"}, {"repeat", "isRepeatAppt"},
      {"group", "isGroupAppointment"}, {"groupId", "getGroupID"},
      {"patientFirstName", "getPatientFirstName"},
      {"patientSurname", "getPatientSurname"},
      {"patientPreferredName", "getPatientPreferredName"},
      {"medium", "getApptMedium"},
      {"priority", "getPriority"}};
  /**
   * Rows for background schedule blocks, served by the scheduleBlocks queue.
   */
  private static final String[][] BLOCK_FIELDS = {
      {"id", "getId", "required"}, {"providerId", "getProviderID", "required"},
      {"date", "getDate", "required"}, {"hour", "getHour", "required"},
      {"minute", "getMinute", "required"}, {"duration", "getDuration", "required"},
      {"text", "getRecurringText"}, {"weekday", "getWeekdayNum"},
      {"stopDate", "getStopDate"}, {"order", "getBgZOrder"},
      {"color", "getBackColor"}, {"peak", "isPeak"}};
  /**
   * fieldsFor falls back to this table for any type it does not name.
   */
  private static final String[][] PATIENT_FIELDS = {
      {"id", "getPatNum", "required"}, {"firstName", "getFirstName"},
      {"surname", "getSurname"}, {"preferredName", "getPreferredName"},
      {"birthDate", "getBirthDate"}, {"sex", "getSex"},
      {"healthNumber", "getHealthNumber"},
      {"healthNumberProvince", "getHnProvince"},
      {"healthNumberVersion", "getHnVersionCode"},
      {"chartNumber", "getChartNumber"}, {"email", "getEmail"},
      {"address1", "getAddressLine1Data"},
      {"address2", "getAddressLine2Data"}, {"city", "getCity"},
      {"province", "getProvince"}, {"postalCode", "getPostalCode"},
      {"homePhone", "getHomePhoneNum"}, {"mobilePhone", "getMobilePhoneNum"}};
  /**
   * Rows for address book entries served by readAddressBook. The billing number getter is marked
   * required.
   */
  private static final String[][] ADDRESS_FIELDS = {
      {"id", "getId", "required"},
      {"billingNumber", "getPhysicianNumber", "required"},
      {"firstName", "getFirstName"}, {"surname", "getSurname", "required"},
      {"specialty", "getSpecialty"}, {"city", "getCity"},
      {"phone", "getPhone"}, {"fax", "getFax"},
      {"deleted", "isDeleted", "required"}};

  /**
   * Loader of the host's AccessProvider class. Every host class, including those named in
   * parameter lists, is loaded through it.
   */
  private final ClassLoader psSuiteLoader;
  /**
   * Caches keyed by the exact signature text. invoke and construct look up the same text, so a
   * call site whose string differs from the table gets unsupported_method even when its capability
   * is true.
   */
  private final Map<String, Method> methods = new HashMap<>();
  private final Map<String, Constructor<?>> constructors = new HashMap<>();
  private final Map<String, Object> constants = new HashMap<>();
  /**
   * Per host type, an array parallel to that type's field table. A slot is null where the getter
   * was not found.
   */
  private final Map<String, Method[]> getters = new HashMap<>();
  /**
   * Final capability flags, reported as they are by hello and consulted by supports and require.
   */
  private final Map<String, Boolean> capabilities = new LinkedHashMap<>();
  // Patient ids seen in appointments served this session. Only these may be loaded by id.
  private final Set<Integer> knownPatientIds = Collections.synchronizedSet(new HashSet<>());
  // The user this adapter last greeted. A change clears the known patient ids.
  private Integer sessionUserId;
  /**
   * Field initializers run before the constructor body, so the loader and the caches are still
   * empty when this reader is created.
   */
  private final ChartReader charts = new ChartReader(this);

  /**
   * The loader must be found first, because every resolution loads classes through it. After the
   * base pass, derived flags are computed in dependency order: charts needs patients, history
   * needs charts, doctor_patients needs charts and schedule, and active_patients needs
   * doctor_patients. Because && short-circuits, getters for a type are resolved only when that
   * capability's signatures all resolved.
   */
  public Adapter(Instrumentation instrumentation) {
    psSuiteLoader = findPsSuiteLoader(instrumentation);
    // Signatures shared by several capabilities are resolved once per capability, and each pass
    // overwrites the same cache key with an equal result.
    CAPABILITIES.forEach((name, signatures) -> capabilities.put(name, resolveAll(signatures)));
    capabilities.put("schedule", capabilities.get("schedule")
        && resolveGetters(PROVIDER, PROVIDER_FIELDS)
        && resolveGetters(APPOINTMENT, APPOINTMENT_FIELDS)
        && resolveGetters(BACKGROUND, BLOCK_FIELDS));
    capabilities.put("patients", capabilities.get("patients")
        && resolveGetters(PATIENT, PATIENT_FIELDS));
    capabilities.put("address_book", capabilities.get("address_book")
        && resolveGetters(ADDRESS, ADDRESS_FIELDS));
    capabilities.put("charts", capabilities.get("charts")
        && capabilities.get("patients") && charts.resolveClasses());
    capabilities.put("history", capabilities.get("history") && capabilities.get("charts"));
    capabilities.put("doctor_patients", capabilities.get("doctor_patients")
        && capabilities.get("charts") && capabilities.get("schedule"));
    capabilities.put("active_patients", capabilities.get("active_patients")
        && capabilities.get("doctor_patients"));
  }

  @Override
  public String apply(String operation, String body) {
    try {
      Map<String, Object> request = Json.parseObject(body);
      if ("hello".equals(operation)) return Json.stringify(hello());
      if ("read".equals(operation)) return Json.stringify(read(request));
      if ("writeNote".equals(operation)) return Json.stringify(writeNote(request));
      if ("listPatients".equals(operation)) return Json.stringify(charts.listPatients(request));
      if ("readCharts".equals(operation)) return Json.stringify(charts.readCharts(request));
      if ("readAttachments".equals(operation)) return Json.stringify(charts.readAttachments(request));
      if ("readNoteHistory".equals(operation)) return Json.stringify(charts.readNoteHistory(request));
      if ("readAddressBook".equals(operation)) return Json.stringify(readAddressBook(request));
      throw new Failure("unknown_op");
    } catch (Failure failure) {
      return Json.stringify(Collections.singletonMap("error", failure.getMessage()));
    } catch (IllegalArgumentException malformed) {
      return Json.stringify(Collections.singletonMap("error", "bad_request"));
    }
  }

  /**
   * Besides describing the session, hello is the only place the known patient ids are reset. On
   * the first call sessionUserId is null, so the set is cleared and the id is stored.
   */
  private Map<String, Object> hello() {
    Object user = currentUser();
    if (user == null) throw new Failure("no_session");
    // Boxed to Integer so it can be compared with the nullable last-greeted id using equals.
    Integer id = ((Number) invoke("netmedical.users.User#getID()", user)).intValue();
    if (!id.equals(sessionUserId)) {
      // A different user must not inherit patient ids seen by the previous one.
      knownPatientIds.clear();
      sessionUserId = id;
    }
    Map<String, Object> active = new LinkedHashMap<>();
    active.put("id", id);
    active.put("firstName", invoke("netmedical.users.User#getFirstName()", user));
    active.put("surname", invoke("netmedical.users.User#getSurname()", user));
    active.put("doctor", invoke("netmedical.users.User#isDoctor()", user));
    active.put("administrator", invoke("netmedical.users.User#isAdministratorAuthority()", user));
    active.put("active", invoke("netmedical.users.User#isActive()", user));
    Map<String, Object> clinic = new LinkedHashMap<>();
    clinic.put("identifier", invoke("netmedical.application.ClinicInfo#getClinicIdentifierStatic()", null));
    clinic.put("siteName", invoke("netmedical.application.ClinicInfo#getSiteNameStatic()", null));
    clinic.put("siteNumber", invoke("netmedical.application.ClinicInfo#getSiteNumberStatic()", null));
    Map<String, Object> server = new LinkedHashMap<>();
    // Read from JVM system properties, so each value is null when that property is unset.
    server.put("host", System.getProperty("server"));
    server.put("port", System.getProperty("port"));
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("adapterVersion", VERSION);
    result.put("user", active);
    result.put("clinic", clinic);
    result.put("server", server);
    result.put("build", buildInfo());
    // The live capability map is put into the result and serialized as it stands.
    result.put("capabilities", capabilities);
    return result;
  }

  /**
   * A missing queue becomes the text "null" through String.valueOf and falls to unknown_queue. The
   * session check runs before any queue is served.
   */
  private Map<String, Object> read(Map<String, Object> request) {
    String queue = String.valueOf(request.get("queue"));
    if (currentUser() == null) throw new Failure("no_session");
    switch (queue) {
      case "providers": {
        return records(queue, Arrays.asList(providers()), PROVIDER);
      }
      case "appointments": {
        // Dates are validated before any host call. Appointments are read for every provider the
        // host lists, across each day of the range.
        Object[] dates = dates(request);
        Object[] values = (Object[]) invoke(
            "netmedical.appointments.AppointmentAccessI#RmiReadAppts("
                + "[Lnetmedical.util.NmDate;,[I,boolean,boolean)",
            apptAccess(), dates, providerIds(), true, true);
        Map<String, Object> result = records(queue, Arrays.asList(values), APPOINTMENT);
        // Ids are taken from the built records, so only patients whose appointments were actually
        // served become loadable by id.
        rememberPatients(result);
        return result;
      }
      case "scheduleBlocks": {
        Object[] dates = dates(request);
        Object[] values = (Object[]) invoke(
            "netmedical.appointments.AppointmentAccessI#RmiReadBackgroundAppts("
                + "[Lnetmedical.util.NmDate;,[I)",
            apptAccess(), dates, providerIds());
        return records(queue, Arrays.asList(values), BACKGROUND);
      }
      case "patients": {
        return patients(request);
      }
      default:
        throw new Failure("unknown_queue");
    }
  }

  // Address book entries that carry a physician number, served only to the signed-in user.
  private Map<String, Object> readAddressBook(Map<String, Object> request) {
    // userId is validated before the session check, so a malformed id reports bad_request even
    // with no session. The capability check comes after the user match.
    int userId = positiveInt(request.get("userId"));
    Object user = currentUser();
    if (user == null) throw new Failure("no_session");
    if (((Number) invoke("netmedical.users.User#getID()", user)).intValue() != userId) {
      throw new Failure("source_user_changed");
    }
    require("address_book");
    Object[] addresses = (Object[]) invoke(
        "netmedical.addressbook.AddressAccessI#RmiGetAddressesWithPhysNum()",
        invoke("netmedical.shared.access.AccessProvider#getAddressAccess()", accessProvider()));
    // A null array from the host is served as zero records rather than an error.
    return records("addressBook",
        addresses == null ? Collections.emptyList() : Arrays.asList(addresses), ADDRESS);
  }

  // A note piece is the one record type this adapter may create. It always goes through a
  // patient checkout, and nothing is written while the patient's chart window is open.
  private Map<String, Object> writeNote(Map<String, Object> request) {
    require("notes");
    int patNum = positiveInt(request.get("patNum"));
    int userId = positiveInt(request.get("userId"));
    Object text = request.get("text");
    Object xref = request.get("xref");
    // Whitespace-only text is refused, but the stored body is the untrimmed text.
    if (!(text instanceof String) || ((String) text).trim().isEmpty()
        || ((String) text).length() > MAX_NOTE_CHARS) {
      throw new Failure("bad_request");
    }
    // matches() requires the whole string to fit the pattern, so extra leading or trailing text is
    // refused.
    if (!(xref instanceof String) || !NOTE_XREF.matcher((String) xref).matches()) {
      throw new Failure("bad_request");
    }
    String body = (String) text;
    String externalXRef = (String) xref;
    Object user = currentUser();
    if (user == null) throw new Failure("no_session");
    // A request naming a different user than the signed-in one is refused, so work prepared under
    // one user is not written after a switch.
    if (((Number) invoke("netmedical.users.User#getID()", user)).intValue() != userId) {
      throw new Failure("source_user_changed");
    }
    // Boolean.TRUE.equals treats a null answer as no permission.
    if (!Boolean.TRUE.equals(invoke("netmedical.users.User#canWrite()", user))
        || !Boolean.TRUE.equals(invoke("netmedical.users.User#canEditNotes()", user))) {
      throw new Failure("not_permitted");
    }
    // Reported as a result rather than an error. Nothing has been created or checked out at this
    // point.
    if (chartOpen(patNum)) return Collections.singletonMap("result", "chart_open");

    Object nmr = invoke("netmedical.shared.access.AccessProvider#getNmrAccess()", accessProvider());
    // This first lookup runs without a checkout, so a repeated request returns early without
    // locking the patient.
    Integer existing = findNote(readPatient(nmr, patNum), externalXRef);
    if (existing != null) return written(existing, true);

    // The note is built and styled before the checkout, because the EDIT_NOTE checkout type is
    // created from this note object.
    Object note = construct(PROGRESS_NOTE, body);
    List<Object> styles = noteStyles(body, request.get("styles"));
    if (!styles.isEmpty()) {
      invoke(SET_STYLED_TEXT, note,
          construct(STYLED_TEXT, body, styles), true);
    }
    invoke("netmedical.nmr.PatientNote#setExternalXRefId(java.lang.String)", note, externalXRef);
    // If checkOut throws, no token exists and the finally block below never runs, so nothing is
    // checked in.
    Object token = checkOut(nmr, note, patNum, user);
    try {
      // The patient is re-read under the checkout, and the xref is checked again. A note added by
      // another writer between the first lookup and the checkout is found here and returned
      // instead of duplicated.
      Object patient = readPatient(nmr, patNum);
      existing = findNote(patient, externalXRef);
      if (existing != null) return written(existing, true);
      Object initials = invoke(
          "netmedical.nmr.PatientPieceInitialsValues#getValuesFromClientUI()", null);
      invoke("netmedical.nmr.NMRPatientI#addNewPiece("
          + "netmedical.nmr.PatientPiece,netmedical.nmr.PatientPieceInitialsValues)",
          patient, note, initials);
      List<?> newPieces = (List<?>) invoke("netmedical.nmr.NMRPatientI#getNewPieces()", patient);
      List<?> deletedPieces = (List<?>) invoke("netmedical.nmr.NMRPatientI#getDeletedPieces()", patient);
      // The host must report exactly this note object as new and nothing as deleted. Any other
      // change set fails before savePatient, so it is never saved.
      if (newPieces.size() != 1 || newPieces.get(0) != note || !deletedPieces.isEmpty()) {
        throw new Failure("unexpected_changes");
      }
      // savePatient is static, hence the null receiver, and is given the checkout token that
      // covers this patient.
      invoke("netmedical.application.ClientUtils#savePatient("
          + "netmedical.server.checkout.CheckoutToken,netmedical.nmr.NMRPatientI)",
          null, token, patient);
      // The id is read after the save, from the same note object that was added.
      return written(((Number) invoke(
          "com.terida.netmedical.dto.AbstractDTO#getIdAsInt()", note)).intValue(), false);
    } finally {
      // Check the token back in whatever the outcome. A failed release is ignored so that it
      // cannot replace the write result.
      try {
        // The check-in call takes an array of the host's token type, so a one-element array of
        // that component type is built reflectively.
        Object checkedOut = Array.newInstance(
            loadClass("netmedical.server.checkout.CheckoutToken"), 1);
        Array.set(checkedOut, 0, token);
        invoke("netmedical.server.checkout.Checkoutable#RmiCheckInData("
            + "[Lnetmedical.server.checkout.CheckoutToken;)", nmr, checkedOut);
      } catch (RuntimeException released) {
      }
    }
  }

  /**
   * Returns one host style object per span, or an empty list meaning plain text. Spans must be
   * maps such as {"style":"bold","start":0,"end":5}, covering start inclusive to end exclusive.
   * For the body "Hello world" (length 11), that span is kept, but a span with end 12 or start
   * equal to end empties the whole list. Only Long start and end values are accepted.
   */
  List<Object> noteStyles(String body, Object spans) {
    List<Object> styles = new ArrayList<>();
    if (!(spans instanceof List) || !supports("styled_notes") || ((List<?>) spans).size() > MAX_NOTE_STYLES) {
      // Without styled note support, or with too many spans, the note is written as plain text.
      return styles;
    }
    // A single invalid span drops all styling.
    for (Object item : (List<?>) spans) {
      // A non-map item becomes an empty map, whose style lookup gives null, so it drops all
      // styling like any other invalid span.
      Map<?, ?> span = item instanceof Map ? (Map<?, ?>) item : Collections.emptyMap();
      String style = NOTE_STYLES.get(span.get("style"));
      Object start = span.get("start");
      Object end = span.get("end");
      if (style == null || !(start instanceof Long) || !(end instanceof Long)
          || (Long) start < 0L || (Long) start >= (Long) end || (Long) end > body.length()) {
        return new ArrayList<>();
      }
      // The style value comes from the constants cached at startup under the signature NOTE_STYLES
      // gave.
      styles.add(construct(APPLIED_STYLE, ((Long) start).intValue(), ((Long) end).intValue(),
          constant(style), Boolean.TRUE));
    }
    return styles;
  }

  /**
   * Checks the host's open patient browsers for this patient. The chart counts as open only when a
   * matching browser has a UI that reports visible, so a matching browser with no UI or a hidden
   * one does not block the write.
   */
  private boolean chartOpen(int patNum) {
    Object module = invoke("netmedical.application.NMRModule#access()", null);
    try {
      Iterator<?> browsers = (Iterator<?>) invoke(
          "netmedical.application.NMRModule#getBrowsers()", module);
      while (browsers.hasNext()) {
        Object browser = browsers.next();
        if (((Number) invoke("netmedical.nmr.PatientBrowser#getPatNum()", browser)).intValue() != patNum) {
          continue;
        }
        Object ui = invoke("netmedical.nmr.PatientBrowser#getUI()", browser);
        if (ui != null && Boolean.TRUE.equals(invoke("netmedical.nmr.PatientBrowserUI#isVisible()", ui))) {
          return true;
        }
      }
      return false;
    } catch (ConcurrentModificationException changedDuringCheck) {
      // A new chart window may be opening, so the chart is treated as open.
      return true;
    }
  }

  /**
   * Builds an EDIT_NOTE checkout request for the patient, carrying the client id, the user's
   * initials and the ERROR conflict rule taken from the cached constants. It then asks the host to
   * check the data out, passing a null callback and a fresh Exception as arguments.
   */
  private Object checkOut(Object nmr, Object note, int patNum, Object user) {
    Object type = invoke("netmedical.server.checkout.PatientCheckoutType#EDIT_NOTE(netmedical.nmr.PatientPiece)",
        null, note);
    Object callbacks = invoke("netmedical.client.callbacks.ClientFirewallSafeCallbackManager#access()", null);
    Object request = invoke(
        "netmedical.server.checkout.CheckoutRequestBuilder#createPatientCheckoutRequest("
            + "netmedical.server.checkout.PatientCheckoutType,int,netmedical.server.ClientID,"
            + "java.lang.String,netmedical.server.checkout.CheckoutRequest$ConflictHandlingRule)",
        invoke("netmedical.server.checkout.CheckoutRequestBuilder#access()", null),
        type, patNum, invoke("netmedical.client.callbacks.ClientFirewallSafeCallbackManager#getClientID()", callbacks),
        invoke("netmedical.users.User#getInitials()", user), constants.get(CONFLICT_ERROR));
    Object token;
    try {
      // Checked exceptions are wrapped at this reflective boundary. A CheckoutConflictException
      // must be reported as a conflict, not as a generic failure.
      token = invoke("netmedical.server.checkout.Checkoutable#RmiCheckOutData("
          + "netmedical.client.callbacks.uicallbacks.CallbackI,"
          + "netmedical.server.checkout.CheckoutRequest,java.lang.Exception)",
          nmr, null, request, new Exception());
    } catch (IllegalStateException e) {
      // invoke wraps the host's exception inside IllegalStateException, so the cause chain is
      // walked to its end and matched by class name suffix, without loading that class.
      if (rootCause(e).getClass().getName().endsWith("CheckoutConflictException")) {
        throw new Failure("checkout_conflict");
      }
      throw e;
    }
    // A null token is treated the same way as a conflict exception.
    if (token == null) throw new Failure("checkout_conflict");
    return token;
  }

  /**
   * Fails with wrong_patient when the host returns nothing or a record whose number differs from
   * the one asked for, so later steps never act on another patient.
   */
  private Object readPatient(Object nmr, int patNum) {
    Object transfer = invoke("netmedical.nmr.NMRAccessI#RmiReadPatient(int)", nmr, patNum);
    Object patient = transfer == null ? null
        : invoke("netmedical.nmr.NMRPatientDataTransfer#getPatient()", transfer);
    if (patient == null || ((Number) invoke("netmedical.nmr.NMRPatientI#getPatNum()", patient)).intValue() != patNum) {
      throw new Failure("wrong_patient");
    }
    return patient;
  }

  /**
   * Returns the id of the first note piece whose external xref equals the given one, or null when
   * there is none. Note pieces are recognised with isInstance against the class loaded by the host
   * loader, so subclasses count too.
   */
  private Integer findNote(Object patient, String externalXRef) {
    Class<?> noteClass = loadClass("netmedical.nmr.PatientNote");
    for (Object piece : (List<?>) invoke("netmedical.nmr.NMRPatientI#getPieces()", patient)) {
      if (noteClass.isInstance(piece)
          && externalXRef.equals(invoke("netmedical.nmr.PatientNote#getExternalXRefId()", piece))) {
        return ((Number) invoke("com.terida.netmedical.dto.AbstractDTO#getIdAsInt()", piece)).intValue();
      }
    }
    return null;
  }

  /**
   * Response shape shared by fresh writes and repeats; existing tells the caller which case
   * occurred.
   */
  private static Map<String, Object> written(int noteId, boolean existing) {
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("result", "done");
    result.put("noteId", noteId);
    result.put("existing", existing);
    return result;
  }

  /**
   * Accepts only a Long from 1 to Integer.MAX_VALUE. For example 0, -3, 2147483648, an Integer or
   * a String each give bad_request.
   */
  static int positiveInt(Object value) {
    if (!(value instanceof Long) || (Long) value <= 0L || (Long) value > Integer.MAX_VALUE) {
      throw new Failure("bad_request");
    }
    return ((Long) value).intValue();
  }

  /**
   * Follows getCause until it reaches an exception that has no cause, and returns that innermost
   * exception.
   */
  private static Throwable rootCause(Throwable failure) {
    Throwable current = failure;
    while (current.getCause() != null) current = current.getCause();
    return current;
  }

  /**
   * Unknown or non-numeric ids are counted as rejected rather than failing the request. For
   * example, ids [5, 7, "x"] where only 5 came from a served appointment loads [5] and reports
   * rejected 2. Null entries in the host's result array are skipped, so count can be lower than
   * the number of ids sent.
   */
  private Map<String, Object> patients(Map<String, Object> request) {
    require("patients");
    // Patient records are never served on a sensitive machine.
    if (Boolean.TRUE.equals(invoke("netmedical.security.SecurityPrefs#isSensitiveMachine()", null))) {
      throw new Failure("sensitive_machine");
    }
    Object requested = request.get("ids");
    if (!(requested instanceof List) || ((List<?>) requested).size() > MAX_PATIENTS) {
      throw new Failure("bad_request");
    }
    List<Integer> ids = new ArrayList<>();
    int refused = 0;
    for (Object item : (List<?>) requested) {
      if (item instanceof Number && knownPatientIds.contains(((Number) item).intValue())) {
        ids.add(((Number) item).intValue());
      } else {
        refused++;
      }
    }
    List<Object> values = new ArrayList<>();
    if (!ids.isEmpty()) {
      Object loaded = invoke("netmedical.demographics.PatientAccessI#RmiLoadBunch(java.util.Collection)",
          invoke("netmedical.shared.access.AccessProvider#getPatientAccess()", accessProvider()), ids);
      for (int i = 0; loaded != null && i < Array.getLength(loaded); i++) {
        Object value = Array.get(loaded, i);
        if (value != null) values.add(value);
      }
    }
    Map<String, Object> result = records("patients", values, PATIENT);
    result.put("rejected", refused);
    return result;
  }

  /**
   * Provider data is fetched again on each call, and each call passes through apptAccess and its
   * checks.
   */
  private Object[] providers() {
    return (Object[]) invoke("netmedical.appointments.AppointmentAccessI#RmiGetProviderInfo()", apptAccess());
  }

  // The doctor id behind a provider's schedule.
  int doctorOf(int providerId) {
    require("doctor_patients");
    Method id = getters.get(PROVIDER)[0];
    for (Object provider : providers()) {
      if (((Number) call(id, provider)).intValue() != providerId) continue;
      int doctor = ((Number) invoke("netmedical.appointments.Provider#getDocID()", provider)).intValue();
      if (doctor <= 0) throw new Failure("provider_without_doctor");
      return doctor;
    }
    throw new Failure("unknown_provider");
  }

  /**
   * Ids come out in the same order the host lists its providers.
   */
  private int[] providerIds() {
    Object[] providers = providers();
    Method id = getters.get(PROVIDER)[0];
    int[] result = new int[providers.length];
    for (int i = 0; i < providers.length; i++) result[i] = ((Number) call(id, providers[i])).intValue();
    return result;
  }

  /**
   * Checks run in order: capability, then feature flag, then sensitive machine. A sensitive
   * machine is refused even when scheduling is enabled.
   */
  private Object apptAccess() {
    require("schedule");
    Object features = invoke("netmedical.shared.FeatureManager#getInstance()", null);
    if (!Boolean.TRUE.equals(invoke("netmedical.shared.FeatureManager#isFeatureActivated(int)", features, SCHEDULE_FEATURE))) {
      throw new Failure("schedule_disabled");
    }
    if (Boolean.TRUE.equals(invoke("netmedical.security.SecurityPrefs#isSensitiveMachine()", null))) {
      throw new Failure("sensitive_machine");
    }
    return invoke("netmedical.shared.access.AccessProvider#getApptAccess()", accessProvider());
  }

  Object accessProvider() {
    return invoke("netmedical.shared.access.AccessProvider#access()", null);
  }

  /**
   * require runs first, so a missing session capability reports unsupported_session rather than
   * no_session. The returned user may be null, and callers check for that.
   */
  Object currentUser() {
    require("session");
    return invoke("netmedical.application.UserSession#getUser()", null);
  }

  /**
   * A missing or unparseable start or end gives bad_request. Any RuntimeException while building
   * host dates, a Failure from construct included, is rethrown as IllegalStateException, so apply
   * does not turn it into an error response.
   */
  private Object[] dates(Map<String, Object> request) {
    LocalDate start;
    LocalDate end;
    try {
      start = LocalDate.parse(String.valueOf(request.get("start")));
      end = LocalDate.parse(String.valueOf(request.get("end")));
    } catch (RuntimeException malformed) {
      throw new Failure("bad_request");
    }
    // The range is inclusive. An end one day after the start gives 2, while an end before the
    // start gives 0 or less and fails as bad_range.
    long days = ChronoUnit.DAYS.between(start, end) + 1;
    if (days < 1 || days > MAX_DAYS) throw new Failure("bad_range");
    // The cast to int is exact, since days is at most MAX_DAYS at this point.
    Object values = Array.newInstance(loadClass(NM_DATE), (int) days);
    for (int i = 0; i < days; i++) {
      try {
        Array.set(values, i, construct("netmedical.util.NmDate#<init>(java.time.LocalDate)", start.plusDays(i)));
      } catch (RuntimeException converting) {
        throw new IllegalStateException(converting);
      }
    }
    return (Object[]) values;
  }

  /**
   * The size check runs before adding, so the set can pass the limit by one response's ids before
   * the next clear.
   */
  private void rememberPatients(Map<String, Object> result) {
    // Bounded so that a long session cannot grow the set without limit.
    if (knownPatientIds.size() > MAX_KNOWN_PATIENTS) knownPatientIds.clear();
    for (Map<String, Object> record : (List<Map<String, Object>>) result.get("records")) {
      Object id = record.get("patientId");
      if (id instanceof Number && ((Number) id).intValue() > 0) {
        knownPatientIds.add(((Number) id).intValue());
      }
    }
  }

  /**
   * For each host object, calls every resolved getter in field table order and converts each
   * value. The fingerprint is the SHA-256 of the record's JSON taken before the fingerprint key is
   * added, so it changes whenever any served field changes. Getters that were not found leave
   * their key out and do not affect the fingerprint.
   */
  Map<String, Object> records(String queue, List<?> values, String type) {
    String[][] fields = fieldsFor(type);
    Method[] methods = getters.get(type);
    List<Map<String, Object>> records = new ArrayList<>(values.size());
    for (Object value : values) {
      Map<String, Object> record = new LinkedHashMap<>();
      for (int i = 0; i < fields.length; i++) {
        if (methods[i] != null) record.put(fields[i][0], value(call(methods[i], value)));
      }
      record.put("fingerprint", sha256(Json.stringify(record)));
      records.add(record);
    }
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("queue", queue);
    result.put("count", records.size());
    result.put("records", records);
    return result;
  }

  /**
   * Any type not named here, the patient type included, falls to PATIENT_FIELDS.
   */
  private static String[][] fieldsFor(String type) {
    switch (type) {
      case PROVIDER: return PROVIDER_FIELDS;
      case APPOINTMENT: return APPOINTMENT_FIELDS;
      case BACKGROUND: return BLOCK_FIELDS;
      case ADDRESS: return ADDRESS_FIELDS;
      default: return PATIENT_FIELDS;
    }
  }

  /**
   * Converts host values to JSON-friendly types. Enums become their names, and a java.util.Date
   * becomes a UTC instant string through Instant.toString. A host date becomes an ISO local date
   * in the JVM's default zone, and anything else becomes its toString.
   */
  private Object value(Object value) {
    if (value == null || value instanceof String || value instanceof Boolean || value instanceof Number) return value;
    if (value instanceof Enum) return ((Enum<?>) value).name();
    if (value instanceof Date) return Instant.ofEpochMilli(((Date) value).getTime()).toString();
    if (isNmDate(value.getClass())) {
      Object date = invoke("netmedical.util.NmDate#getDateObject()", value);
      if (date == null) return null;
      return Instant.ofEpochMilli(((Date) date).getTime()).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }
    return value.toString();
  }

  /**
   * Compares class names up the superclass chain, so host date subclasses match without loading
   * the host date class.
   */
  private static boolean isNmDate(Class<?> type) {
    for (Class<?> current = type; current != null; current = current.getSuperclass()) {
      if (NM_DATE.equals(current.getName())) return true;
    }
    return false;
  }

  /**
   * Reads Branch, Build-Number and Change from the client jar's manifest under the pss.home
   * property. The map is empty when the property is unset or the file is missing, and a value is
   * null when that attribute is absent.
   */
  private Map<String, Object> buildInfo() {
    Map<String, Object> result = new LinkedHashMap<>();
    String pssHome = System.getProperty("pss.home");
    File jar = pssHome == null ? null
        : new File(new File(pssHome, "Resources"), "pss-client.jar");
    if (jar == null || !jar.isFile()) return result;
    try (JarFile file = new JarFile(jar)) {
      Manifest manifest = file.getManifest();
      if (manifest != null) {
        result.put("branch", manifest.getMainAttributes().getValue("Branch"));
        result.put("number", manifest.getMainAttributes().getValue("Build-Number"));
        result.put("change", manifest.getMainAttributes().getValue("Change"));
      }
    } catch (Exception unreadable) {
      // Build details are informational; an unreadable jar is ignored.
    }
    return result;
  }

  /**
   * Unlike require, this returns false instead of throwing.
   */
  boolean supports(String fact) {
    return Boolean.TRUE.equals(capabilities.get(fact));
  }

  void require(String fact) {
    // The error code is built from the capability name; for example, require("notes") fails with
    // "unsupported_notes".
    if (!Boolean.TRUE.equals(capabilities.get(fact))) throw new Failure("unsupported_" + fact);
  }

  /**
   * Each signature's shape decides its kind. Entries that resolve are cached even when others
   * fail, so invoke can still reach them while the capability is false. LinkageError is caught
   * because loading host classes can fail at link time.
   */
  private boolean resolveAll(String[] signatures) {
    boolean complete = true;
    for (String signature : signatures) {
      try {
        if (signature.contains("#<init>(")) {
          constructors.put(signature, resolveConstructor(signature));
        } else if (!signature.contains("(")) {
          constants.put(signature, resolveConstant(signature));
        } else {
          methods.put(signature, resolve(signature));
        }
      } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        complete = false;
      }
    }
    return complete;
  }

  /**
   * Uses getMethod, so only public getters, inherited ones included, are found. A missing optional
   * getter leaves a null slot, and a missing required one makes the result false. If the class
   * itself fails to load, the array stays all null and the result is false. The array is stored in
   * either case.
   */
  private boolean resolveGetters(String type, String[][] fields) {
    Method[] resolved = new Method[fields.length];
    boolean required = true;
    try {
      Class<?> rowType = loadClass(type);
      for (int i = 0; i < fields.length; i++) {
        try {
          resolved[i] = rowType.getMethod(fields[i][1]);
        } catch (NoSuchMethodException ignored) {
          // Only the presence of a third element is checked, not its text.
          if (fields[i].length > 2) required = false;
        }
      }
    } catch (RuntimeException ignored) {
      required = false;
    }
    getters.put(type, resolved);
    return required;
  }

  /**
   * The method name is the text between '#' and the first '('; for example "a.B#m(int)" resolves
   * public method m(int) on a.B.
   */
  private Method resolve(String signature) throws ReflectiveOperationException {
    int hash = signature.indexOf('#');
    Class<?> owner = loadClass(signature.substring(0, hash));
    return owner.getMethod(signature.substring(hash + 1, signature.indexOf('(')), parameterTypes(signature));
  }

  private Constructor<?> resolveConstructor(String signature) throws ReflectiveOperationException {
    Class<?> owner = loadClass(signature.substring(0, signature.indexOf('#')));
    return owner.getConstructor(parameterTypes(signature));
  }

  /**
   * The value is read once at startup. A non-static field is treated as not found, so its
   * capability becomes false.
   */
  private Object resolveConstant(String signature) throws ReflectiveOperationException {
    int hash = signature.indexOf('#');
    Class<?> owner = loadClass(signature.substring(0, hash));
    Field field = owner.getField(signature.substring(hash + 1));
    if (!Modifier.isStatic(field.getModifiers())) throw new NoSuchFieldException(signature);
    return field.get(null);
  }

  /**
   * Takes the text between the first '(' and the last character, which must be ')'. For example
   * "X#f([La.D;,[I,boolean)" yields D[], int[] and boolean, while "()" yields no parameters.
   */
  private Class<?>[] parameterTypes(String signature) {
    String names = signature.substring(signature.indexOf('(') + 1, signature.length() - 1);
    List<Class<?>> result = new ArrayList<>();
    if (!names.isEmpty()) {
      for (String name : names.split(",")) result.add(type(name));
    }
    return result.toArray(new Class<?>[0]);
  }

  /**
   * Only int, boolean and int[] are named directly. Object arrays are built from their component
   * type, java.* names load through this class's own loader, and all other names load through the
   * host loader.
   */
  private Class<?> type(String name) {
    switch (name) {
      case "int": return int.class;
      case "boolean": return boolean.class;
      case "[I": return int[].class;
      default:
        if (name.startsWith("[L") && name.endsWith(";")) {
          Class<?> component = type(name.substring(2, name.length() - 1));
          return Array.newInstance(component, 0).getClass();
        }
        if (name.startsWith("java.")) {
          try {
            return Class.forName(name);
          } catch (ClassNotFoundException missingPlatformType) {
            throw new IllegalStateException(missingPlatformType);
          }
        }
        return loadClass(name);
    }
  }

  /**
   * Passing false means lookups never run a host class's static initializer. A missing class
   * becomes IllegalStateException, which resolveAll catches as a RuntimeException.
   */
  Class<?> loadClass(String name) {
    try {
      return Class.forName(name, false, psSuiteLoader);
    } catch (ClassNotFoundException missing) {
      throw new IllegalStateException(missing);
    }
  }

  /**
   * Only signatures cached at startup can be called, and a null receiver is used for static
   * methods. Reflective failures, including exceptions thrown inside the host method, are rethrown
   * wrapped in IllegalStateException.
   */
  Object invoke(String signature, Object receiver, Object... arguments) {
    Method method = methods.get(signature);
    if (method == null) throw new Failure("unsupported_method");
    try {
      return method.invoke(receiver, arguments);
    } catch (ReflectiveOperationException failed) {
      throw new IllegalStateException(failed);
    }
  }

  /**
   * Returns null for a signature that did not resolve.
   */
  Object constant(String signature) {
    return constants.get(signature);
  }

  /**
   * Like invoke, but for cached constructors; an unknown signature gives unsupported_method.
   */
  Object construct(String signature, Object... arguments) {
    Constructor<?> constructor = constructors.get(signature);
    if (constructor == null) throw new Failure("unsupported_method");
    try {
      return constructor.newInstance(arguments);
    } catch (ReflectiveOperationException failed) {
      throw new IllegalStateException(failed);
    }
  }

  /**
   * Used for the cached no-arg getters, which are not in the methods map.
   */
  private static Object call(Method method, Object receiver) {
    try {
      return method.invoke(receiver);
    } catch (ReflectiveOperationException failed) {
      throw new IllegalStateException(failed);
    }
  }

  /**
   * The host must already have loaded AccessProvider when the adapter is built; otherwise
   * construction fails with ps_suite_not_loaded.
   */
  private static ClassLoader findPsSuiteLoader(Instrumentation instrumentation) {
    for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
      if ("netmedical.shared.access.AccessProvider".equals(loaded.getName())) {
        return loaded.getClassLoader();
      }
    }
    throw new IllegalStateException("ps_suite_not_loaded");
  }

  /**
   * Produces 64 lowercase hex characters. The & 0xff stops negative bytes from sign-extending, so
   * byte -1 prints as "ff".
   */
  private static String sha256(String value) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder result = new StringBuilder(64);
      for (byte piece : digest) result.append(String.format("%02x", piece & 0xff));
      return result.toString();
    } catch (Exception failed) {
      throw new IllegalStateException(failed);
    }
  }

  /**
   * The message is the error code sent back as "error". Suppression and stack traces are turned
   * off, so it carries only that code.
   */
  static final class Failure extends RuntimeException {
    Failure(String code) {
      super(code, null, false, false);
    }
  }
}

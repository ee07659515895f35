/*
 * Reads patient data out of a source system that is reached only through the Adapter, which calls
 * members, constructors and constants named by signature strings, and turns the results into
 * nested maps and lists. Each public read first passes checkExport, then checks its list parameter
 * against a size cap, then runs one task per item on a shared pool that is created on first use.
 * It waits on each future with a timeout and files the items that fail under "failed" instead of
 * failing the whole request; the doctor filter of listPatients is the exception. Chart pieces are
 * sorted by their runtime class using the classes that resolveClasses has cached, so
 * resolveClasses must succeed before any chart is read. Small helpers at the end turn source
 * values into strings, dates and ints.
 */
package ai.talsavan.pssuite.adapter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.datatype.XMLGregorianCalendar;

/** Read path: chart records, attachment bytes, note change history and the
 * patient-number listing. Charts, history and attachments fan out over a
 * four-thread pool. Attachments are read in windows of THREADS ids; once
 * MAX_BATCH_BYTES of content is collected, the remaining ids are reported as
 * not fetched. */
final class ChartReader {
    /**
     * Cap on patNums for one readCharts call; an empty list, or one longer than this, is rejected
     * as bad_request before any source call is made.
     */
    private static final int MAX_CHARTS = 8;
    /**
     * Cap on the ids of one readAttachments call, checked the same way as the chart cap.
     */
    private static final int MAX_ATTACHMENTS = 64;
    /**
     * Cap on the transaction numbers of one readNoteHistory call.
     */
    private static final int MAX_HISTORY_NOTES = 100;
    /**
     * Window size for the doctor filter: 1,000 sorted patient numbers become five RmiLoadBunch
     * tasks of 200 numbers each.
     */
    private static final int DOCTOR_BUNCH = 200;
    /**
     * Per-file limit of 26,214,400 bytes. A longer file goes to tooLarge, and a streamed read
     * stops after MAX_ATTACHMENT_BYTES + 1 bytes, so its size is known to be too large without
     * reading the rest.
     */
    private static final int MAX_ATTACHMENT_BYTES = 25 * 1024 * 1024;
    /**
     * Soft limit of 12,582,912 raw bytes per readAttachments response. The Base64 text sent back
     * is about four thirds of this size.
     */
    private static final int MAX_BATCH_BYTES = 12 * 1024 * 1024;
    /**
     * Size of the shared pool and also the window width in readAttachments, so one attachment
     * window never queues more tasks than there are threads.
     */
    private static final int THREADS = 4;
    /**
     * Each future.get waits up to this long on its own, so a request with several items can take
     * longer than this in total.
     */
    private static final long CHART_TIMEOUT_SECONDS = 90;
    /**
     * Fixed date string put on notes whose isSpecialNote is true, in place of their piece date.
     */
    private static final String SPECIAL_NOTE_DATE = "3000-01-01";
    /**
     * Flowsheet tags read by vitals, one PatientResultHistory per tag, taken in this order.
     */
    private static final String[] VITAL_TAGS = {"Ht", "Wt", "WC", "BP"};
    /**
     * Renders milliseconds and a zone offset such as +02:00, or Z for UTC. Used only by timestamp.
     */
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    /**
     * Signatures in the form class#member(parameter types) for the source members this reader
     * calls. The call sites below pass strings written in this same form to the adapter.
     */
    static final String[] SPECS = {
            "netmedical.application.UserSession#getUser()",
            "netmedical.users.User#getID()",
            "netmedical.security.SecurityPrefs#isSensitiveMachine()",
            "netmedical.shared.access.AccessProvider#access()",
            "netmedical.shared.access.AccessProvider#getNmrAccess()",
            "netmedical.shared.access.AccessProvider#getPatientAccess()",
            "netmedical.shared.access.AccessProvider#getMultimediaAccess()",
            "netmedical.shared.FileAccessI#RmiGetAllIds()",
            "netmedical.demographics.PatientAccessI#RmiLoadBunch(java.util.Collection)",
            "netmedical.nmr.NMRAccessI#RmiReadPatient(int)",
            "netmedical.nmr.NMRPatientDataTransfer#getPatient()",
            "netmedical.nmr.NMRPatientI#getPieces()",
            "netmedical.nmr.NMRPatientI#getProfile()",
            "netmedical.nmr.PatientPiece#getPieceId()",
            "netmedical.nmr.PatientPiece#getDate()",
            "netmedical.nmr.PatientPiece#getTimestamp()",
            "netmedical.nmr.PatientPiece#getDoctorInitials()",
            "netmedical.nmr.PatientPiece#isSpecialNote()",
            "netmedical.nmr.PatientNote#getNoteText()",
            "netmedical.nmr.PatientNote#getHeaderString()",
            "netmedical.nmr.PatientNote#getHeaderReportCategoryString()",
            "netmedical.util.NmFixedDate#getPrecision()",
            "netmedical.util.NmFixedDate#getXMLDate()",
            "netmedical.nmr.healthProblems.HealthProblem#getDescription()",
            "netmedical.nmr.healthProblems.HealthProblem#getProblemStatus()",
            "netmedical.nmr.healthProblems.HealthProblem#getStartDate()",
            "netmedical.nmr.healthProblems.HealthProblem#getResolvedDate()",
            "netmedical.nmr.healthProblems.HealthProblem#getDiagnosisCodes()",
            "netmedical.nmr.util.styledtext.StyledText#getText()",
            "netmedical.nmr.codification.DiagnosisCode#getCode()",
            "netmedical.nmr.codification.DiagnosisCode#getTypeDescription()",
            "netmedical.nmr.healthProblems.FamilyHistoryHealthProblem#getFamilyMember()",
            "netmedical.nmr.PatProfile#getTreatments()",
            "netmedical.nmr.PatProfile#getImmunizations()",
            "netmedical.nmr.PatProfile#getAllergies()",
            "netmedical.nmr.PatProfile#getPersonalTraits()",
            "netmedical.nmr.treatments.Treatments#getTreatmentActions()",
            "com.terida.netmedical.dto.AbstractDTO#getIdAsInt()",
            "netmedical.nmr.patientpieces.TreatmentAction#getType()",
            "netmedical.nmr.patientpieces.TreatmentAction#getName()",
            "netmedical.nmr.patientpieces.TreatmentAction#getEffectiveDate()",
            "netmedical.nmr.patientpieces.TreatmentAction#getInstructionsDisplay()",
            "netmedical.nmr.patientpieces.TreatmentAction#getStrengthAmount()",
            "netmedical.nmr.patientpieces.TreatmentAction#getStrengthUnits()",
            "netmedical.nmr.patientpieces.TreatmentAction#getRoute()",
            "netmedical.nmr.patientpieces.TreatmentAction#getQuantityText()",
            "netmedical.nmr.patientpieces.TreatmentAction#getPrescriptionStatus()",
            "netmedical.nmr.patientpieces.TreatmentAction#getImmLotNumber()",
            "netmedical.nmr.patientpieces.TreatmentAction#getImmSite()",
            "netmedical.nmr.patientpieces.TreatmentAction#getImmManufacturer()",
            "netmedical.nmr.patientpieces.TreatmentAction#getParentTreatmentAction()",
            "netmedical.nmr.treatments.Route#getDisplay()",
            "netmedical.nmr.allergies.Allergies#getActiveAllergies()",
            "netmedical.nmr.allergies.Allergy#getName()",
            "netmedical.nmr.allergies.Allergy#getSeverity()",
            "netmedical.nmr.allergies.Allergy#getReactionType()",
            "netmedical.nmr.allergies.Allergy#getOriginalReactionDate()",
            "netmedical.nmr.allergies.Allergy#getSeverityText(int)",
            "netmedical.nmr.allergies.Allergy#getReactionTypeText(int)",
            "netmedical.nmr.riskfactors.RiskFactor#getRiskType()",
            "netmedical.nmr.riskfactors.RiskFactor#getDescription()",
            "netmedical.nmr.riskfactors.RiskFactor#getDetails()",
            "netmedical.nmr.riskfactors.RiskFactor#getStartDate()",
            "netmedical.nmr.riskfactors.RiskFactor#getEndDate()",
            "netmedical.nmr.PersonalTraits#getPersonalTraitsNote()",
            /* called with an empty filter array */
            "netmedical.nmr.patientpieces.ProfileNote#getText([Lnetmedical.nmr.util.ListDataFilter;)",
            "netmedical.nmr.flowsheets.PatientResultHistory#<init>(netmedical.nmr.NMRPatientI,java.lang.String,boolean,boolean)",
            "netmedical.nmr.flowsheets.PatientResultHistory#getResults()",
            "netmedical.nmr.flowsheets.PatientResult#getDate()",
            "netmedical.nmr.flowsheets.PatientResult#getResultString(boolean)",
            "netmedical.nmr.lab.LabData#getAccessionNo()",
            "netmedical.nmr.lab.LabData#getRows()",
            "netmedical.nmr.lab.LabData#getText()",
            "netmedical.nmr.lab.LabData#getDataSource()",
            "netmedical.nmr.lab.LabData#getMessageDetails()",
            "netmedical.nmr.lab.LabDataMessageDetailsDTO#getCollectionDateTime()",
            "netmedical.nmr.DataSource#getLongDescription()",
            "netmedical.nmr.DataSource#getLabTestSynonymPrefix()",
            "netmedical.nmr.lab.LabUtilities#access()",
            "netmedical.nmr.lab.LabUtilities#isActualTest(int)",
            "netmedical.nmr.lab.LabUtilities#getLabResultDisplay(netmedical.nmr.lab.LabResult)",
            "netmedical.nmr.lab.LabResult#getNameForFormat(netmedical.nmr.ui.lab.LabTestNameType)",
            "netmedical.nmr.ui.lab.LabTestNameType#AS_RECEIVED",
            "netmedical.nmr.lab.LabResult#getOriginalLabTestCode()",
            "netmedical.nmr.lab.LabResult#getLabTestNumber()",
            "netmedical.nmr.lab.LabResult#isAccessionNumber()",
            "netmedical.nmr.lab.LabResult#getResultText()",
            "netmedical.nmr.lab.LabResult#getUnits()",
            "netmedical.nmr.lab.LabResult#getNormalLow()",
            "netmedical.nmr.lab.LabResult#getNormalHigh()",
            "netmedical.nmr.lab.LabResult#getResult()",
            "netmedical.nmr.lab.LabResult#getNormalRangeString(boolean)",
            "netmedical.nmr.lab.LabResult#isAbnormal()",
            "netmedical.nmr.lab.LabResult#getDate()",
            "netmedical.nmr.patientpieces.MedicalReportNote#getSourceFacility()",
            "netmedical.nmr.patientpieces.MedicalReportNote#getReceivedDate()",
            "netmedical.nmr.patientpieces.MedicalReportNote#getAuthorName()",
            "netmedical.nmr.MultimediaAccessI#RmiGetMultimediaForPatient(int,boolean)",
            "netmedical.nmr.MultimediaAccessI#RmiGetMultimediaByID(int)",
            "netmedical.nmr.patientpieces.MultimediaInfo#getId()",
            "netmedical.nmr.patientpieces.MultimediaInfo#getPatientPieceID()",
            "netmedical.nmr.patientpieces.MultimediaInfo#getType()",
            "netmedical.nmr.patientpieces.MultimediaInfo#getDate()",
            "netmedical.nmr.patientpieces.MultimediaInfo#getDescription()",
            "netmedical.nmr.patientpieces.MultimediaData#getData()",
            "netmedical.nmr.patientpieces.MultimediaData#getStream()",
            "netmedical.remotestreams.RMIInputStreamI#read(int)",
            "netmedical.remotestreams.RMIInputStreamI#close()",
            "netmedical.remotestreams.StreamData#getData()"
    };
    /* members for the note change history */
    static final String[] HISTORY_SPECS = {
            "netmedical.nmr.PatientPiece#getTransactionNumber()",
            "netmedical.shared.access.AccessProvider#getTransactionLogAccess()",
            "netmedical.nmr.TransactionLogAccessI#RmiGetNoteChangeHistory(int,int)",
            "netmedical.nmr.TransactionNoteChangeHistory#getUserInitials()",
            "netmedical.nmr.TransactionNoteChangeHistory#getDate()",
            "netmedical.application.UserManager#manager()",
            "netmedical.application.UserManagerI#getUserByInitials(java.lang.String)",
            "netmedical.users.User#getFirstName()",
            "netmedical.users.User#getSurname()",
            "netmedical.users.User#getPhysNum()"
    };
    /* members for listing one doctor's patients */
    static final String[] DOCTOR_SPECS = {
            "netmedical.appointments.Provider#getDocID()",
            "com.terida.netmedical.dto.PatientDTO#getPatientDoctorId()",
            "com.terida.netmedical.dto.PatientDTO#getPatNum()"
    };
    /* patient status flag used to skip inactive charts */
    static final String PATIENT_STATUS =
            "com.terida.netmedical.dto.PatientDTO#getDeletedStatus()";
    /**
     * Status value that isActive treats as active; any other numeric status marks the patient
     * inactive.
     */
    private static final int ACTIVE_STATUS = 0;
    /**
     * Classes that resolveClasses loads into the classes map. is() and personalHistory look them
     * up by these exact names, so any class they use must be listed here.
     */
    private static final String[] CLASSES = {
            "netmedical.nmr.healthProblems.CurrentHealthProblem",
            "netmedical.nmr.healthProblems.PastHistoryHealthProblem",
            "netmedical.nmr.healthProblems.FamilyHistoryHealthProblem",
            "netmedical.nmr.riskfactors.RiskFactor",
            "netmedical.nmr.patientpieces.ProgressNote",
            "netmedical.nmr.patientpieces.Letter",
            "netmedical.nmr.pendingtests.PendingTestPiece",
            "netmedical.nmr.lab.LabData",
            "netmedical.nmr.patientpieces.MedicalReportNote",
            "netmedical.nmr.PatientNote",
            "netmedical.nmr.lab.LabResult",
            "netmedical.nmr.util.ListDataFilter"
    };
    /**
     * Every source access goes through this object: member calls, class loading, capability
     * checks, the current session user and record conversion.
     */
    private final Adapter adapter;
    /**
     * Filled by resolveClasses and then only read, including by the pool threads through is().
     */
    private final Map<String, Class<?>> classes = new HashMap<>();
    /**
     * Left null until pool() first needs it, then shared by all later requests on this reader.
     */
    private ExecutorService pool;

    /**
     * Makes no source calls. resolveClasses still has to run before charts are read.
     */
    ChartReader(Adapter adapter) {
        this.adapter = adapter;
    }

    /** resolve (and cache) the model classes; false when any of them cannot
     * be loaded */
    boolean resolveClasses() {
        // Classes load in array order. If one fails, the entries loaded before it stay cached, but
        // the false return tells the caller that the set is incomplete.
        try {
            for (String name : CLASSES) {
                classes.put(name, adapter.loadClass(name));
            }
            return true;
        } catch (RuntimeException ignored) {
            return false;
        } catch (LinkageError ignored) {
            return false;
        }
    }

    /** the sorted positive patient numbers of the source; with a
     * "providerId", only the active patients of that provider's doctor.
     * Numbers only, no record content. */
    Map<String, Object> listPatients(Map<String, Object> params) {
        // The capability, session-user and machine checks all run before the source is asked for
        // ids.
        checkExport(params);
        Object patientAccess = adapter.invoke(
                "netmedical.shared.access.AccessProvider#getPatientAccess()",
                adapter.accessProvider());
        // Ids come from the patient file access. A null result is treated as an empty source.
        int[] allIds = (int[]) adapter.invoke(
                "netmedical.shared.FileAccessI#RmiGetAllIds()", patientAccess);
        // Sorted on a copy so the array the source returned is not reordered.
        int[] ids = allIds == null ? new int[0] : allIds.clone();
        Arrays.sort(ids);
        List<Integer> numbers = new ArrayList<>(ids.length);
        for (int id : ids) {
            // Zero and negative ids are dropped. For example, [7, -1, 0, 3] becomes [3, 7].
            if (id > 0) {
                numbers.add(id);
            }
        }
        Object providerId = params.get("providerId");
        // Without providerId every positive id is returned. With it, the provider is mapped to its
        // doctor and the list is narrowed, and it stays in ascending order.
        if (providerId != null) {
            int docId = adapter.doctorOf(Adapter.positiveInt(providerId));
            numbers = patientsOf(docId, numbers);
        }
        // The result has a single key, patNums, holding the numbers only.
        return Collections.singletonMap("patNums", numbers);
    }

    /* the active patients of one doctor, read in bunches of DOCTOR_BUNCH */
    private List<Integer> patientsOf(int docId, List<Integer> allNumbers) {
        // Looked up once on the calling thread and handed to every window task.
        Object patientAccess = adapter.invoke(
                "netmedical.shared.access.AccessProvider#getPatientAccess()",
                adapter.accessProvider());
        List<Future<List<Integer>>> futures = new ArrayList<>();
        for (int i = 0; i < allNumbers.size(); i += DOCTOR_BUNCH) {
            // Copied out of the subList view, so each task owns its window instead of sharing a
            // view of allNumbers across threads.
            List<Integer> window = new ArrayList<>(allNumbers.subList(
                    i, Math.min(allNumbers.size(), i + DOCTOR_BUNCH)));
            // One pool task per window; at most THREADS windows are loaded at the same time.
            futures.add(pool().submit(() -> patientsOf(
                    docId, patientAccess, window)));
        }
        List<Integer> mine = new ArrayList<>();
        try {
            // Results are joined in window order, so the combined list stays ascending. Each get
            // has its own CHART_TIMEOUT_SECONDS wait.
            for (Future<List<Integer>> future : futures) {
                mine.addAll(future.get(CHART_TIMEOUT_SECONDS, TimeUnit.SECONDS));
            }
        } catch (TimeoutException | InterruptedException | ExecutionException failure) {
            // Cancels every window; for windows that have already finished, cancel does nothing.
            for (Future<List<Integer>> future : futures) {
                future.cancel(true);
            }
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here for callers further up.
            if (failure instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // A timeout in any window is reported under the single code source_timeout.
            if (failure instanceof TimeoutException) {
                throw new Adapter.Failure("source_timeout");
            }
            // ExecutionException wraps the task's own exception. An Adapter.Failure from inside a
            // task is rethrown unchanged so its reason code reaches the caller; any other cause is
            // wrapped in IllegalStateException.
            Throwable cause = failure.getCause() != null
                    ? failure.getCause() : failure;
            if (cause instanceof Adapter.Failure) {
                throw (Adapter.Failure) cause;
            }
            throw new IllegalStateException(cause);
        }
        return mine;
    }

    private List<Integer> patientsOf(int docId, Object patientAccess,
                                     List<Integer> window) {
        // One source call loads the whole window. The returned array is walked through
        // java.lang.reflect.Array, so its component type does not matter.
        Object slots = adapter.invoke(
                "netmedical.demographics.PatientAccessI#RmiLoadBunch(java.util.Collection)",
                patientAccess, window);
        Set<Integer> mine = new HashSet<>();
        for (int j = 0; slots != null && j < Array.getLength(slots); j++) {
            Object patient = Array.get(slots, j);
            // Empty slots, where the source had no record for a number, are skipped.
            if (patient == null) {
                continue;
            }
            Object providerId = adapter.invoke(
                    "com.terida.netmedical.dto.PatientDTO#getPatientDoctorId()", patient);
            // A patient is kept only when the doctor id is a Number equal to docId and isActive
            // agrees. A null or non-numeric doctor id excludes the patient.
            if (providerId instanceof Number
                    && ((Number) providerId).intValue() == docId
                    && isActive(patient)) {
                mine.add(((Number) adapter.invoke(
                        "com.terida.netmedical.dto.PatientDTO#getPatNum()",
                        patient)).intValue());
            }
        }
        /* keeps the order of the input numbers */
        List<Integer> ordered = new ArrayList<>();
        // Walking the window instead of the HashSet brings back the ascending input order, which
        // the set does not keep.
        for (int id : window) {
            if (mine.contains(id)) {
                ordered.add(id);
            }
        }
        return ordered;
    }

    /* active per the source's own status flag; a source without the flag
     * (or an unreadable value) counts as active so absence never excludes */
    private boolean isActive(Object patient) {
        // When the source lacks the active_patients capability, the status is never read and every
        // patient passes.
        if (!adapter.supports("active_patients")) {
            return true;
        }
        Object status = adapter.invoke(PATIENT_STATUS, patient);
        // A null or non-numeric status also counts as active. Status 0 gives true; status 1 gives
        // false.
        return !(status instanceof Number)
                || ((Number) status).intValue() == ACTIVE_STATUS;
    }

    /** read the charts of the listed patients; charts that fail are listed
     * with their reason under "failed". */
    Map<String, Object> readCharts(Map<String, Object> params) {
        // The export checks come before the parameters are parsed, so a bad session is reported
        // ahead of a bad request.
        checkExport(params);
        Object raw = params.get("patNums");
        // patNums must be a non-empty List with at most MAX_CHARTS entries, and each entry must
        // then pass Adapter.positiveInt.
        if (!(raw instanceof List) || ((List<?>) raw).isEmpty()
                || ((List<?>) raw).size() > MAX_CHARTS) {
            throw new Adapter.Failure("bad_request");
        }
        List<Integer> nums = new ArrayList<>();
        for (Object value : (List<?>) raw) {
            nums.add(Adapter.positiveInt(value));
        }
        // Demographics for all numbers come from one bulk call on the calling thread, before any
        // chart task starts. A number with no record looks up null here.
        Map<Object, Object> demographics = demographics(nums);
        List<Future<Map<String, Object>>> futures = new ArrayList<>();
        for (int num : nums) {
            // Each chart is read on its own pool task. With eight numbers and four threads, the
            // last four start only as earlier ones finish.
            futures.add(pool().submit(() -> chart(num, demographics.get(num))));
        }
        List<Map<String, Object>> charts = new ArrayList<>();
        List<Map<String, Object>> failed = new ArrayList<>();
        // Futures are read in request order, so charts keep the order of patNums with the failed
        // ones removed. Index i ties each future back to its number.
        for (int i = 0; i < futures.size(); i++) {
            try {
                charts.add(futures.get(i).get(
                        CHART_TIMEOUT_SECONDS, TimeUnit.SECONDS));
            } catch (TimeoutException | InterruptedException | ExecutionException failure) {
                abandon(futures.get(i), failure);
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("patNum", nums.get(i));
                // The error is the Adapter.Failure code, such as patient_not_found, or read_failed
                // for any other exception.
                item.put("error", reason(failure));
                failed.add(item);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("charts", charts);
        result.put("failed", failed);
        return result;
    }

    /** fetch one batch of attachment byte contents. Contract:
     * {attachments:[{id, size, content}], tooLarge:[...], notFetched:[...],
     * failed:[...]}. Ids beyond the MAX_BATCH_BYTES budget go to notFetched. */
    Map<String, Object> readAttachments(Map<String, Object> params) {
        checkExport(params);
        Object raw = params.get("ids");
        // Same shape check as for charts, capped at MAX_ATTACHMENTS.
        if (!(raw instanceof List) || ((List<?>) raw).isEmpty()
                || ((List<?>) raw).size() > MAX_ATTACHMENTS) {
            throw new Adapter.Failure("bad_request");
        }
        List<Integer> ids = new ArrayList<>();
        for (Object value : (List<?>) raw) {
            ids.add(Adapter.positiveInt(value));
        }
        // One multimedia access object is shared by every fetch task of this request.
        Object access = adapter.invoke(
                "netmedical.shared.access.AccessProvider#getMultimediaAccess()",
                adapter.accessProvider());
        List<Map<String, Object>> attachments = new ArrayList<>();
        List<Integer> tooLarge = new ArrayList<>();
        List<Integer> notFetched = new ArrayList<>();
        List<Integer> failed = new ArrayList<>();
        long totalBytes = 0;
        // Windows run one after another, so the byte budget can be checked between them; the
        // fetches inside a window run in parallel.
        for (int i = 0; i < ids.size(); i += THREADS) {
            // A view of ids, read only on this thread.
            List<Integer> window = ids.subList(
                    i, Math.min(ids.size(), i + THREADS));
            // Once the budget is used up, later windows are not fetched at all, and their ids go
            // straight to notFetched.
            if (totalBytes >= MAX_BATCH_BYTES) {
                notFetched.addAll(window);
                continue;
            }
            List<Future<byte[]>> futures = new ArrayList<>();
            for (int id : window) {
                // Every id in the window is downloaded at once, so a file can be read in full and
                // still land in notFetched below.
                futures.add(pool().submit(() -> attachmentBytes(access, id)));
            }
            // Outcomes are sorted into lists in id order within the window.
            for (int j = 0; j < window.size(); j++) {
                int id = window.get(j);
                byte[] bytes;
                try {
                    bytes = futures.get(j).get(
                            CHART_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                } catch (TimeoutException | InterruptedException | ExecutionException failure) {
                    // A fetch that failed or timed out is cancelled and its id goes to failed.
                    abandon(futures.get(j), failure);
                    failed.add(id);
                    continue;
                }
                // attachmentBytes returns null when the source has no record, or neither inline
                // data nor a stream.
                if (bytes == null) {
                    failed.add(id);
                } else if (bytes.length > MAX_ATTACHMENT_BYTES) {
                    tooLarge.add(id);
                } else if (!attachments.isEmpty()
                        && totalBytes + bytes.length > MAX_BATCH_BYTES) {
                    /* the first file of a response always ships, even past
                     * the budget */
                    notFetched.add(id);
                } else {
                    // Example: files of 5, 5 and 4 MiB in one window. The first two ship, making
                    // 10 MiB. The third goes to notFetched because 14 MiB exceeds 12 MiB. The next
                    // window is still fetched because 10 MiB is below the budget.
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("id", id);
                    entry.put("size", bytes.length);
                    // Encoded as Base64 text so the binary content fits in a string-valued map.
                    entry.put("content", Base64.getEncoder()
                            .encodeToString(bytes));
                    attachments.add(entry);
                    // Only files that ship count toward the budget.
                    totalBytes += bytes.length;
                }
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("attachments", attachments);
        result.put("tooLarge", tooLarge);
        result.put("notFetched", notFetched);
        result.put("failed", failed);
        return result;
    }

    /** the change history of a patient's notes, one entry per change with
     * the changing user's initials, date and, where the initials resolve to
     * a user, that user's name and billing number. Transaction numbers that
     * cannot be read land in "failed". */
    Map<String, Object> readNoteHistory(Map<String, Object> params) {
        checkExport(params);
        // On top of the charts capability required by checkExport, the history capability is
        // checked through adapter.require.
        adapter.require("history");
        // patNum is parsed before the list, so a bad patient number fails first.
        int patientNumber = Adapter.positiveInt(params.get("patNum"));
        Object raw = params.get("transactionNumbers");
        // transactionNumbers must be a non-empty List with at most MAX_HISTORY_NOTES entries.
        if (!(raw instanceof List) || ((List<?>) raw).isEmpty()
                || ((List<?>) raw).size() > MAX_HISTORY_NOTES) {
            throw new Adapter.Failure("bad_request");
        }
        List<Integer> numbers = new ArrayList<>();
        for (Object value : (List<?>) raw) {
            numbers.add(Adapter.positiveInt(value));
        }
        // Fetched once on the calling thread and shared by every history task.
        Object transactionLog = adapter.invoke(
                "netmedical.shared.access.AccessProvider#getTransactionLogAccess()",
                adapter.accessProvider());
        // Invoked with a null target, as a static call. If it returns null, the user-name lookup
        // is skipped for every change.
        Object userManager = adapter.invoke(
                "netmedical.application.UserManager#manager()", null);
        List<Future<List<Object>>> futures = new ArrayList<>();
        for (int number : numbers) {
            // One task per transaction number; all tasks are submitted before any result is
            // awaited.
            futures.add(pool().submit(() -> noteHistory(
                    transactionLog, userManager, patientNumber, number)));
        }
        List<Object> histories = new ArrayList<>();
        List<Object> failed = new ArrayList<>();
        for (int i = 0; i < futures.size(); i++) {
            try {
                // The entry is built before get, so a failed get drops the half-filled map and
                // only the number goes to failed.
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("transactionNumber", numbers.get(i));
                entry.put("participants", futures.get(i).get(
                        CHART_TIMEOUT_SECONDS, TimeUnit.SECONDS));
                histories.add(entry);
            } catch (TimeoutException | InterruptedException | ExecutionException failure) {
                abandon(futures.get(i), failure);
                failed.add(numbers.get(i));
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("histories", histories);
        result.put("failed", failed);
        return result;
    }

    private List<Object> noteHistory(Object transactionLog, Object userManager,
                                     int patientNumber, int transactionNumber) {
        // The call takes the patient and transaction numbers. A null result produces an empty
        // participant list instead of a failure.
        Object changes = adapter.invoke(
                "netmedical.nmr.TransactionLogAccessI#RmiGetNoteChangeHistory(int,int)",
                transactionLog, patientNumber, transactionNumber);
        List<Object> participants = new ArrayList<>();
        for (Object change : changes == null
                ? Collections.emptyList() : (List<?>) changes) {
            // Initials are trimmed, and blank initials become null, which also skips the user
            // lookup.
            String initials = text(adapter.invoke(
                    "netmedical.nmr.TransactionNoteChangeHistory#getUserInitials()", change));
            Map<String, Object> participant = new LinkedHashMap<>();
            participant.put("initials", initials);
            // The change date goes through date(), so it follows that date's precision.
            participant.put("at", date(adapter.invoke(
                    "netmedical.nmr.TransactionNoteChangeHistory#getDate()", change)));
            // The lookup runs only when there are initials and a user manager.
            Object user = initials == null || userManager == null ? null
                    : adapter.invoke(
                    "netmedical.application.UserManagerI#getUserByInitials(java.lang.String)",
                    userManager, initials);
            // Name and billing number are added only for initials that resolve to a user;
            // otherwise the entry holds only initials and at.
            if (user != null) {
                participant.put("firstName", text(adapter.invoke(
                        "netmedical.users.User#getFirstName()", user)));
                participant.put("lastName", text(adapter.invoke(
                        "netmedical.users.User#getSurname()", user)));
                participant.put("billingNumber", text(adapter.invoke(
                        "netmedical.users.User#getPhysNum()", user)));
            }
            participants.add(participant);
        }
        return participants;
    }

    private void checkExport(Map<String, Object> params) {
        // Every public read passes through here first; without the charts capability nothing else
        // is checked.
        adapter.require("charts");
        // userId must be a positive int, as parsed by Adapter.positiveInt.
        int userId = Adapter.positiveInt(params.get("userId"));
        Object current = adapter.currentUser();
        if (current == null) {
            throw new Adapter.Failure("no_session");
        }
        // The caller's userId must equal the ID of the user logged into the source right now. If
        // the login has changed since the caller's session began, the read is refused.
        if (((Number) adapter.invoke("netmedical.users.User#getID()", current)).intValue() != userId) {
            throw new Adapter.Failure("source_user_changed");
        }
        /* refused on a sensitive machine */
        if (Boolean.TRUE.equals(adapter.invoke(
                "netmedical.security.SecurityPrefs#isSensitiveMachine()", null))) {
            throw new Adapter.Failure("sensitive_machine");
        }
    }

    private Map<Object, Object> demographics(List<Integer> nums) {
        Object patientAccess = adapter.invoke(
                "netmedical.shared.access.AccessProvider#getPatientAccess()",
                adapter.accessProvider());
        // One bulk load covers every requested number; the result is an array with null slots for
        // numbers that have no record.
        Object slots = adapter.invoke(
                "netmedical.demographics.PatientAccessI#RmiLoadBunch(java.util.Collection)",
                patientAccess, nums);
        List<Object> found = new ArrayList<>();
        for (int i = 0; slots != null && i < Array.getLength(slots); i++) {
            Object patient = Array.get(slots, i);
            if (patient != null) {
                found.add(patient);
            }
        }
        Map<Object, Object> byNumber = new HashMap<>();
        // adapter.records turns the found patient objects into maps using the PATIENT mapping.
        // Only the "records" list of its result is used here.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> records = (List<Map<String, Object>>)
                adapter.records("patients", found, Adapter.PATIENT).get("records");
        for (Map<String, Object> record : records) {
            Object number = record.get("id");
            if (number instanceof Number) {
                // Keys are stored as Integer through intValue, so demographics.get(num) in
                // readCharts, which boxes an int, finds them even when the record id is another
                // Number type.
                byNumber.put(((Number) number).intValue(), record);
            }
        }
        return byNumber;
    }

    private Map<String, Object> chart(int num, Object demographics) {
        // Looked up on the pool thread for each chart rather than shared.
        Object access = adapter.invoke(
                "netmedical.shared.access.AccessProvider#getNmrAccess()",
                adapter.accessProvider());
        // A missing transfer holder or patient becomes patient_not_found, which readCharts then
        // lists under failed.
        Object holder = adapter.invoke(
                "netmedical.nmr.NMRAccessI#RmiReadPatient(int)", access, num);
        Object nmrPatient = holder == null ? null
                : adapter.invoke("netmedical.nmr.NMRPatientDataTransfer#getPatient()", holder);
        if (nmrPatient == null) {
            throw new Adapter.Failure("patient_not_found");
        }
        List<Map<String, Object>> presentProblems = new ArrayList<>();
        List<Map<String, Object>> pastHistory = new ArrayList<>();
        List<Map<String, Object>> familyHistory = new ArrayList<>();
        List<Map<String, Object>> problemRisks = new ArrayList<>();
        List<Map<String, Object>> notes = new ArrayList<>();
        List<Map<String, Object>> labResults = new ArrayList<>();
        List<Object> medicalReports = new ArrayList<>();
        // Every piece is indexed by piece id, whatever its class, so attachments can join
        // multimedia records back to their pieces.
        Map<Integer, Object> pieces = new HashMap<>();
        for (Object piece : (List<?>) adapter.invoke(
                "netmedical.nmr.NMRPatientI#getPieces()", nmrPatient)) {
            pieces.put(number(adapter.invoke(
                    "netmedical.nmr.PatientPiece#getPieceId()", piece)), piece);
            // The first matching class wins, so a piece that is an instance of several listed
            // classes lands only in the first matching list. Pieces that match none of them exist
            // only in the pieces map.
            if (is("netmedical.nmr.lab.LabData", piece)) {
                labResults.add(lab(piece));
            } else if (is("netmedical.nmr.patientpieces.MedicalReportNote", piece)) {
                medicalReports.add(piece);
            } else if (is("netmedical.nmr.patientpieces.Letter", piece)) {
                notes.add(note("letter", piece));
            } else if (is("netmedical.nmr.pendingtests.PendingTestPiece", piece)) {
                notes.add(note("pendingTest", piece));
            } else if (is("netmedical.nmr.patientpieces.ProgressNote", piece)) {
                notes.add(note("progressNote", piece));
            } else if (is("netmedical.nmr.healthProblems.CurrentHealthProblem", piece)) {
                presentProblems.add(problem(piece));
            } else if (is("netmedical.nmr.healthProblems.PastHistoryHealthProblem", piece)) {
                pastHistory.add(problem(piece));
            } else if (is("netmedical.nmr.healthProblems.FamilyHistoryHealthProblem", piece)) {
                familyHistory.add(familyProblem(piece));
            } else if (is("netmedical.nmr.riskfactors.RiskFactor", piece)) {
                problemRisks.add(risk(piece));
            }
        }
        Object profile = adapter.invoke("netmedical.nmr.NMRPatientI#getProfile()", nmrPatient);
        Map<String, Object> chart = new LinkedHashMap<>();
        chart.put("patNum", num);
        // Missing demographics give an empty map rather than null.
        chart.put("demographics", demographics == null ? Collections.emptyMap() : demographics);
        chart.put("problems", presentProblems);
        chart.put("pastHealth", pastHistory);
        chart.put("familyHistory", familyHistory);
        chart.put("treatments", actions(adapter.invoke("netmedical.nmr.PatProfile#getTreatments()", profile)));
        chart.put("immunizations", actions(adapter.invoke("netmedical.nmr.PatProfile#getImmunizations()", profile)));
        chart.put("allergies", allergies(adapter.invoke("netmedical.nmr.PatProfile#getAllergies()", profile)));
        chart.put("riskFactors", problemRisks);
        chart.put("personalHistory", personalHistory(
                adapter.invoke("netmedical.nmr.PatProfile#getPersonalTraits()", profile)));
        chart.put("vitals", vitals(nmrPatient));
        chart.put("notes", notes);
        chart.put("labs", labResults);
        // Attachments are built before reports so that textReports can skip reports that already
        // have a file.
        List<Map<String, Object>> attachments = attachments(num, pieces);
        chart.put("attachments", attachments);
        /* reports without an attachment carry their content as text */
        chart.put("reports", textReports(medicalReports, attachments));
        return chart;
    }

    private List<Object> textReports(List<Object> reports,
                                     List<Map<String, Object>> attachments) {
        // pieceId values here are boxed ints, which match the boxed int checked against this set
        // below.
        Set<Object> attachedPieces = new HashSet<>();
        for (Map<String, Object> attachment : attachments) {
            attachedPieces.add(attachment.get("pieceId"));
        }
        List<Object> result = new ArrayList<>();
        for (Object report : reports) {
            int pieceId = number(adapter.invoke(
                    "netmedical.nmr.PatientPiece#getPieceId()", report));
            // A report that has an attachment is left to the attachment entry, so the same report
            // is not sent twice.
            if (attachedPieces.contains(pieceId)) {
                continue;
            }
            String content = text(adapter.invoke(
                    "netmedical.nmr.PatientNote#getNoteText()", report));
            // A report whose text is blank is dropped, because text() turns blank into null.
            if (content == null) {
                continue;
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("pieceId", pieceId);
            entry.put("date", date(adapter.invoke(
                    "netmedical.nmr.PatientPiece#getDate()", report)));
            entry.put("category", text(adapter.invoke(
                    "netmedical.nmr.PatientNote#getHeaderReportCategoryString()", report)));
            entry.put("sourceFacility", text(adapter.invoke(
                    "netmedical.nmr.patientpieces.MedicalReportNote#getSourceFacility()", report)));
            entry.put("receivedDate", date(adapter.invoke(
                    "netmedical.nmr.patientpieces.MedicalReportNote#getReceivedDate()", report)));
            entry.put("author", text(adapter.invoke(
                    "netmedical.nmr.patientpieces.MedicalReportNote#getAuthorName()", report)));
            entry.put("text", content);
            result.add(entry);
        }
        return result;
    }

    private Map<String, Object> note(String kind, Object piece) {
        // The header is trimmed through text(), but the body is cast and kept exactly as the
        // source returned it.
        String header = text(adapter.invoke("netmedical.nmr.PatientNote#getHeaderString()", piece));
        String body = (String) adapter.invoke("netmedical.nmr.PatientNote#getNoteText()", piece);
        Map<String, Object> note = new LinkedHashMap<>();
        note.put("pieceId", adapter.invoke("netmedical.nmr.PatientPiece#getPieceId()", piece));
        note.put("kind", kind);
        // A header "A" with a null body gives "A\n". With no header, the body is used unchanged
        // and may be null.
        note.put("text", (header == null ? body : header + "\n"
                + (body == null ? "" : body)));
        // Only an exact Boolean.TRUE from isSpecialNote selects SPECIAL_NOTE_DATE; otherwise the
        // piece date is formatted.
        note.put("date", Boolean.TRUE.equals(adapter.invoke(
                "netmedical.nmr.PatientPiece#isSpecialNote()", piece))
                ? SPECIAL_NOTE_DATE : date(adapter.invoke(
                "netmedical.nmr.PatientPiece#getDate()", piece)));
        // A null, zero or negative timestamp gives a null createdAt.
        note.put("createdAt", timestamp((Long) adapter.invoke(
                "netmedical.nmr.PatientPiece#getTimestamp()", piece)));
        note.put("author", adapter.invoke("netmedical.nmr.PatientPiece#getDoctorInitials()", piece));
        // The transaction number is read only when the history capability is present. A missing or
        // non-positive value is left out, so only notes carrying one can be asked for in
        // readNoteHistory.
        if (adapter.supports("history")) {
            int transactionNumber = number(adapter.invoke(
                    "netmedical.nmr.PatientPiece#getTransactionNumber()", piece));
            if (transactionNumber > 0) {
                note.put("transactionNumber", transactionNumber);
            }
        }
        return note;
    }

    private Map<String, Object> problem(Object item) {
        Map<String, Object> problem = new LinkedHashMap<>();
        problem.put("pieceId", adapter.invoke("netmedical.nmr.PatientPiece#getPieceId()", item));
        Object description = adapter.invoke("netmedical.nmr.healthProblems.HealthProblem#getDescription()", item);
        // The description is a styled text object; only its text is exported.
        problem.put("description", description == null ? null
                : adapter.invoke("netmedical.nmr.util.styledtext.StyledText#getText()", description));
        problem.put("status", adapter.invoke("netmedical.nmr.healthProblems.HealthProblem#getProblemStatus()", item));
        problem.put("startDate", date(adapter.invoke("netmedical.nmr.healthProblems.HealthProblem#getStartDate()", item)));
        problem.put("resolvedDate", date(adapter.invoke("netmedical.nmr.healthProblems.HealthProblem#getResolvedDate()", item)));
        problem.put("notes", adapter.invoke("netmedical.nmr.PatientNote#getNoteText()", item));
        Object codes = adapter.invoke("netmedical.nmr.healthProblems.HealthProblem#getDiagnosisCodes()", item);
        // Only the first diagnosis code is exported. An empty array, or a null first element,
        // leaves code and codeSystem out of the map.
        if (codes != null && Array.getLength(codes) > 0 && Array.get(codes, 0) != null) {
            Object code = Array.get(codes, 0);
            problem.put("code", adapter.invoke("netmedical.nmr.codification.DiagnosisCode#getCode()", code));
            problem.put("codeSystem", adapter.invoke("netmedical.nmr.codification.DiagnosisCode#getTypeDescription()", code));
        }
        return problem;
    }

    private Map<String, Object> familyProblem(Object item) {
        Map<String, Object> problem = new LinkedHashMap<>();
        // Reuses problem() for the shared fields but copies only some of them, so status,
        // resolvedDate and the codes do not appear on family entries. relationship is placed
        // between description and startDate in key order.
        Map<String, Object> common = problem(item);
        problem.put("pieceId", common.get("pieceId"));
        problem.put("description", common.get("description"));
        problem.put("relationship", adapter.invoke(
                "netmedical.nmr.healthProblems.FamilyHistoryHealthProblem#getFamilyMember()", item));
        problem.put("startDate", common.get("startDate"));
        problem.put("notes", common.get("notes"));
        return problem;
    }

    private Map<String, Object> risk(Object item) {
        Map<String, Object> profileRisk = new LinkedHashMap<>();
        // The source description fills details, and the source details fill notes.
        profileRisk.put("riskType", adapter.invoke(
                "netmedical.nmr.riskfactors.RiskFactor#getRiskType()", item));
        profileRisk.put("details", text(adapter.invoke(
                "netmedical.nmr.riskfactors.RiskFactor#getDescription()", item)));
        profileRisk.put("notes", text(adapter.invoke(
                "netmedical.nmr.riskfactors.RiskFactor#getDetails()", item)));
        profileRisk.put("startDate", date(adapter.invoke(
                "netmedical.nmr.riskfactors.RiskFactor#getStartDate()", item)));
        profileRisk.put("endDate", date(adapter.invoke(
                "netmedical.nmr.riskfactors.RiskFactor#getEndDate()", item)));
        return profileRisk;
    }

    private List<Object> actions(Object treatments) {
        List<Object> result = new ArrayList<>();
        // No treatments object gives an empty list; a null action list gives one too.
        if (treatments == null) {
            return result;
        }
        @SuppressWarnings("unchecked")
        List<Object> values = (List<Object>) adapter.invoke(
                "netmedical.nmr.treatments.Treatments#getTreatmentActions()", treatments);
        for (Object action : values == null ? Collections.emptyList() : values) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", adapter.invoke("com.terida.netmedical.dto.AbstractDTO#getIdAsInt()", action));
            // name() gives the enum constant's name, or trimmed text for other values.
            item.put("type", name(adapter.invoke("netmedical.nmr.patientpieces.TreatmentAction#getType()", action)));
            String itemName = text(adapter.invoke("netmedical.nmr.patientpieces.TreatmentAction#getName()", action));
            Object parent = adapter.invoke("netmedical.nmr.patientpieces.TreatmentAction#getParentTreatmentAction()", action);
            // An action without a name, blank included, takes its parent action's name when it has
            // a parent.
            if (itemName == null && parent != null) {
                itemName = text(adapter.invoke("netmedical.nmr.patientpieces.TreatmentAction#getName()", parent));
            }
            item.put("name", itemName);
            item.put("effectiveDate", date(adapter.invoke("netmedical.nmr.patientpieces.TreatmentAction#getEffectiveDate()", action)));
            item.put("instructions", text(adapter.invoke("netmedical.nmr.patientpieces.TreatmentAction#getInstructionsDisplay()", action)));
            item.put("strength", text(adapter.invoke("netmedical.nmr.patientpieces.TreatmentAction#getStrengthAmount()", action)));
            item.put("strengthUnit", text(adapter.invoke("netmedical.nmr.patientpieces.TreatmentAction#getStrengthUnits()", action)));
            item.put("dose", text(adapter.invoke("netmedical.nmr.patientpieces.TreatmentAction#getQuantityText()", action)));
            Object route = adapter.invoke("netmedical.nmr.patientpieces.TreatmentAction#getRoute()", action);
            // A null route gives a null entry instead of calling getDisplay.
            item.put("route", route == null ? null : text(adapter.invoke("netmedical.nmr.treatments.Route#getDisplay()", route)));
            item.put("prescriptionStatus", name(adapter.invoke("netmedical.nmr.patientpieces.TreatmentAction#getPrescriptionStatus()", action)));
            item.put("lotNumber", text(adapter.invoke("netmedical.nmr.patientpieces.TreatmentAction#getImmLotNumber()", action)));
            item.put("site", text(adapter.invoke("netmedical.nmr.patientpieces.TreatmentAction#getImmSite()", action)));
            item.put("manufacturer", text(adapter.invoke("netmedical.nmr.patientpieces.TreatmentAction#getImmManufacturer()", action)));
            result.add(item);
        }
        return result;
    }

    private List<Object> allergies(Object profile) {
        List<Object> result = new ArrayList<>();
        // The parameter is the allergies object taken from the profile; null gives an empty list.
        if (profile == null) {
            return result;
        }
        @SuppressWarnings("unchecked")
        List<Object> values = (List<Object>) adapter.invoke(
                "netmedical.nmr.allergies.Allergies#getActiveAllergies()", profile);
        for (Object allergy : values) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", text(adapter.invoke("netmedical.nmr.allergies.Allergy#getName()", allergy)));
            Object severity = adapter.invoke("netmedical.nmr.allergies.Allergy#getSeverity()", allergy);
            // Severity and reaction type are stored as codes and turned into text by static calls
            // with a null target.
            item.put("severity", text(adapter.invoke("netmedical.nmr.allergies.Allergy#getSeverityText(int)", null, severity)));
            Object reactionType = adapter.invoke("netmedical.nmr.allergies.Allergy#getReactionType()", allergy);
            item.put("reactionType", text(adapter.invoke("netmedical.nmr.allergies.Allergy#getReactionTypeText(int)", null, reactionType)));
            item.put("startDate", date(adapter.invoke("netmedical.nmr.allergies.Allergy#getOriginalReactionDate()", allergy)));
            result.add(item);
        }
        return result;
    }

    private String personalHistory(Object traits) {
        if (traits == null) {
            return null;
        }
        Object note = adapter.invoke("netmedical.nmr.PersonalTraits#getPersonalTraitsNote()", traits);
        if (note == null) {
            return null;
        }
        // getText takes a ListDataFilter array, whose type is known only at run time, so a
        // zero-length array of the class cached by resolveClasses is built through reflection.
        Object noFilters = Array.newInstance(
                classes.get("netmedical.nmr.util.ListDataFilter"), 0);
        return text(adapter.invoke(
                "netmedical.nmr.patientpieces.ProfileNote#getText([Lnetmedical.nmr.util.ListDataFilter;)",
                note, noFilters));
    }

    private List<Object> vitals(Object nmrPatient) {
        List<Object> result = new ArrayList<>();
        for (String tag : VITAL_TAGS) {
            // A new result history is built per tag for this patient, with both flags false.
            Object history = adapter.construct(
                    "netmedical.nmr.flowsheets.PatientResultHistory#<init>(netmedical.nmr.NMRPatientI,java.lang.String,boolean,boolean)",
                    nmrPatient, tag, false, false);
            Object values = adapter.invoke(
                    "netmedical.nmr.flowsheets.PatientResultHistory#getResults()", history);
            // Each result gives one item, so the output is grouped by tag in VITAL_TAGS order.
            for (int i = 0; values != null && i < Array.getLength(values); i++) {
                Object data = Array.get(values, i);
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("tag", tag);
                item.put("date", date(adapter.invoke("netmedical.nmr.flowsheets.PatientResult#getDate()", data)));
                item.put("value", text(adapter.invoke(
                        "netmedical.nmr.flowsheets.PatientResult#getResultString(boolean)", data, false)));
                result.add(item);
            }
        }
        return result;
    }

    private Map<String, Object> lab(Object lab) {
        Object source = adapter.invoke("netmedical.nmr.lab.LabData#getDataSource()", lab);
        Object details = adapter.invoke("netmedical.nmr.lab.LabData#getMessageDetails()", lab);
        // The collection time from the message details is the first choice for every row's
        // collectedAt.
        Object collected = details == null ? null : adapter.invoke(
                "netmedical.nmr.lab.LabDataMessageDetailsDTO#getCollectionDateTime()", details);
        Object pieceDate = adapter.invoke("netmedical.nmr.PatientPiece#getDate()", lab);
        // Both the utilities object and the name-format constant are fetched once per lab and used
        // for every row.
        Object utilities = adapter.invoke("netmedical.nmr.lab.LabUtilities#access()", null);
        Object asReceived = adapter.constant(
                "netmedical.nmr.ui.lab.LabTestNameType#AS_RECEIVED");
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("pieceId", adapter.invoke("netmedical.nmr.PatientPiece#getPieceId()", lab));
        report.put("accessionNumber", raw(adapter.invoke("netmedical.nmr.lab.LabData#getAccessionNo()", lab)));
        Object longName = source == null ? null
                : adapter.invoke("netmedical.nmr.DataSource#getLongDescription()", source);
        // raw() is used for lab values, so whitespace and empty strings are kept as they are;
        // text() would trim them and turn blanks into null.
        String laboratory = longName == null ? null : raw(longName);
        report.put("laboratoryName", laboratory);
        // The laboratory's long name is reused as the sourceFacility of the lab.
        report.put("sourceFacility", laboratory);
        report.put("testCodePrefix", source == null ? null : raw(adapter
                .invoke("netmedical.nmr.DataSource#getLabTestSynonymPrefix()", source)));
        report.put("date", date(pieceDate));
        report.put("category", text(adapter.invoke(
                "netmedical.nmr.PatientNote#getHeaderReportCategoryString()", lab)));
        List<Map<String, Object>> results = new ArrayList<>();
        boolean anyActual = false;
        Object rows = adapter.invoke("netmedical.nmr.lab.LabData#getRows()", lab);
        for (Object row : rows == null ? Collections.emptyList() : (List<?>) rows) {
            // Rows that are not lab results are skipped and do not count toward anyActual.
            if (!is("netmedical.nmr.lab.LabResult", row)) {
                continue;
            }
            int testNumber = number(adapter.invoke(
                    "netmedical.nmr.lab.LabResult#getLabTestNumber()", row));
            boolean actual = Boolean.TRUE.equals(adapter.invoke(
                    "netmedical.nmr.lab.LabUtilities#isActualTest(int)", utilities, testNumber));
            // Records whether at least one row is an actual test; this decides whether the free
            // text is added below.
            anyActual |= actual;
            Object numeric = adapter.invoke("netmedical.nmr.lab.LabResult#getResult()", row);
            Object low = adapter.invoke("netmedical.nmr.lab.LabResult#getNormalLow()", row);
            Object high = adapter.invoke("netmedical.nmr.lab.LabResult#getNormalHigh()", row);
            Object rowDate = adapter.invoke("netmedical.nmr.lab.LabResult#getDate()", row);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("testName", raw(adapter.invoke(
                    "netmedical.nmr.lab.LabUtilities#getLabResultDisplay(netmedical.nmr.lab.LabResult)", utilities, row)));
            item.put("testNameReported", raw(adapter.invoke(
                    "netmedical.nmr.lab.LabResult#getNameForFormat(netmedical.nmr.ui.lab.LabTestNameType)", row, asReceived)));
            item.put("testCode", raw(adapter.invoke("netmedical.nmr.lab.LabResult#getOriginalLabTestCode()", row)));
            item.put("testNumber", testNumber);
            item.put("actualTest", actual);
            item.put("isAccessionNumber", adapter.invoke("netmedical.nmr.lab.LabResult#isAccessionNumber()", row));
            item.put("value", raw(numeric));
            item.put("unit", raw(adapter.invoke("netmedical.nmr.lab.LabResult#getUnits()", row)));
            item.put("referenceLow", raw(low));
            item.put("referenceHigh", raw(high));
            item.put("referenceText", raw(adapter.invoke(
                    "netmedical.nmr.lab.LabResult#getNormalRangeString(boolean)", row, false)));
            item.put("abnormal", adapter.invoke("netmedical.nmr.lab.LabResult#isAbnormal()", row));
            // collectedAt takes the collection time, else the row date, else the piece date. For
            // example, a lab with no message details and a null row date uses its own piece date.
            item.put("collectedAt", date(collected != null ? collected
                    : rowDate != null ? rowDate : pieceDate));
            results.add(item);
        }
        report.put("results", results);
        // The free text is added only when no row is an actual test, which includes a lab with no
        // rows at all.
        if (!anyActual) {
            report.put("text", text(adapter.invoke("netmedical.nmr.lab.LabData#getText()", lab)));
        }
        return report;
    }

    private List<Map<String, Object>> attachments(int num, Map<Integer, Object> pieces) {
        Object access = adapter.invoke(
                "netmedical.shared.access.AccessProvider#getMultimediaAccess()",
                adapter.accessProvider());
        // Lists the multimedia records for the patient with the flag false. A null list gives no
        // attachments.
        @SuppressWarnings("unchecked")
        List<Object> infos = (List<Object>) adapter.invoke(
                "netmedical.nmr.MultimediaAccessI#RmiGetMultimediaForPatient(int,boolean)",
                access, num, false);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object info : infos == null ? Collections.emptyList() : infos) {
            int pieceId = number(adapter.invoke(
                    "netmedical.nmr.patientpieces.MultimediaInfo#getPatientPieceID()", info));
            // When the record's piece id is 0 or not found among this chart's pieces, the date
            // falls back to the multimedia date, and no category or report fields are added.
            Object piece = pieces.get(pieceId);
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("id", adapter.invoke("netmedical.nmr.patientpieces.MultimediaInfo#getId()", info));
            attachment.put("pieceId", pieceId);
            attachment.put("type", text(adapter.invoke(
                    "netmedical.nmr.patientpieces.MultimediaInfo#getType()", info)));
            attachment.put("date", piece != null ? date(adapter.invoke(
                    "netmedical.nmr.PatientPiece#getDate()", piece)) : date(adapter.invoke(
                    "netmedical.nmr.patientpieces.MultimediaInfo#getDate()", info)));
            attachment.put("description", text(adapter.invoke(
                    "netmedical.nmr.patientpieces.MultimediaInfo#getDescription()", info)));
            // Only pieces that are PatientNote instances get a category.
            if (piece != null && is("netmedical.nmr.PatientNote", piece)) {
                attachment.put("category", text(adapter.invoke(
                        "netmedical.nmr.PatientNote#getHeaderReportCategoryString()", piece)));
            }
            /* report metadata and note text for medical report pieces */
            if (piece != null && is("netmedical.nmr.patientpieces.MedicalReportNote", piece)) {
                attachment.put("sourceFacility", text(adapter.invoke(
                        "netmedical.nmr.patientpieces.MedicalReportNote#getSourceFacility()", piece)));
                attachment.put("receivedDate", date(adapter.invoke(
                        "netmedical.nmr.patientpieces.MedicalReportNote#getReceivedDate()", piece)));
                attachment.put("author", text(adapter.invoke(
                        "netmedical.nmr.patientpieces.MedicalReportNote#getAuthorName()", piece)));
                attachment.put("notes", text(adapter.invoke(
                        "netmedical.nmr.PatientNote#getNoteText()", piece)));
            }
            result.add(attachment);
        }
        return result;
    }

    /** Reads one attachment's bytes, inline or from its remote stream; a
     * stream is read to at most one byte past MAX_ATTACHMENT_BYTES so that
     * oversized files can be recognised. */
    byte[] attachmentBytes(Object access, int id) {
        // Returns null when the id has no multimedia record; readAttachments counts that as
        // failed.
        Object info = adapter.invoke(
                "netmedical.nmr.MultimediaAccessI#RmiGetMultimediaByID(int)", access, id);
        if (info == null) {
            return null;
        }
        byte[] data = (byte[]) adapter.invoke(
                "netmedical.nmr.patientpieces.MultimediaData#getData()", info);
        // Inline data is returned as is, whatever its size; readAttachments applies the size limit
        // afterwards.
        if (data != null) {
            return data;
        }
        Object stream = adapter.invoke(
                "netmedical.nmr.patientpieces.MultimediaData#getStream()", info);
        if (stream == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Chunks are at most 256 KiB. After 100 full chunks the output holds exactly
            // MAX_ATTACHMENT_BYTES, so one more pass asks for a single byte; if it arrives, the
            // loop ends at 26,214,401 bytes and the caller marks the file tooLarge.
            while (out.size() <= MAX_ATTACHMENT_BYTES) {
                int wanted = Math.min(256 * 1024,
                        MAX_ATTACHMENT_BYTES + 1 - out.size());
                Object piece = adapter.invoke(
                        "netmedical.remotestreams.RMIInputStreamI#read(int)", stream, wanted);
                byte[] bytes = piece == null ? null
                        : (byte[]) adapter.invoke(
                        "netmedical.remotestreams.StreamData#getData()", piece);
                // A null or empty chunk ends the read.
                if (bytes == null || bytes.length == 0) {
                    break;
                }
                out.write(bytes, 0, bytes.length);
            }
        } finally {
            // The remote stream is closed even when a read throws.
            adapter.invoke("netmedical.remotestreams.RMIInputStreamI#close()", stream);
        }
        return out.toByteArray();
    }

    private String date(Object fixed) {
        if (fixed == null) {
            return null;
        }
        // A date object without an XML form gives null.
        XMLGregorianCalendar calendar = (XMLGregorianCalendar)
                adapter.invoke("netmedical.util.NmFixedDate#getXMLDate()", fixed);
        if (calendar == null) {
            return null;
        }
        // The precision is read through name(), so an enum precision compares by its constant
        // name.
        String precision = name(adapter.invoke("netmedical.util.NmFixedDate#getPrecision()", fixed));
        // YEAR precision with year 5 gives "0005". MONTH adds a month, as in "0005-03", and DAY
        // adds the day. Any other or missing precision falls through to the full XML form.
        if ("YEAR".equals(precision)) {
            return String.format("%04d", calendar.getYear());
        }
        if ("MONTH".equals(precision)) {
            return String.format("%04d-%02d", calendar.getYear(), calendar.getMonth());
        }
        if ("DAY".equals(precision)) {
            return String.format("%04d-%02d-%02d", calendar.getYear(), calendar.getMonth(), calendar.getDay());
        }
        return calendar.toXMLFormat();
    }

    /** epoch millis rendered in the host's local zone with the offset */
    private static String timestamp(Long epochMillis) {
        // The same milliseconds render as different strings on hosts in different time zones.
        return epochMillis == null || epochMillis <= 0 ? null
                : Instant.ofEpochMilli(epochMillis)
                .atZone(ZoneId.systemDefault()).format(TIMESTAMP);
    }

    private boolean is(String className, Object value) {
        // classes.get gives null for a class that was not loaded, so calling this before a
        // successful resolveClasses throws NullPointerException.
        return classes.get(className).isInstance(value);
    }

    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        // " ab " becomes "ab"; a value that is empty after trimming becomes null.
        String text = value.toString().trim();
        return text.isEmpty() ? null : text;
    }

    private static String raw(Object value) {
        // Unlike text(), this keeps surrounding whitespace and empty strings.
        return value == null ? null : value.toString();
    }

    private static String name(Object value) {
        // Enum constants give their declared name; anything else goes through text().
        return value instanceof Enum ? ((Enum<?>) value).name() : text(value);
    }

    private static int number(Object value) {
        // A missing or non-numeric value gives 0, so pieces without an id share the key 0.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private static void abandon(Future<?> future, Exception cause) {
        // cancel(true) interrupts the task if it is still running on a pool thread.
        future.cancel(true);
        // Sets the interrupt flag again, because catching InterruptedException cleared it.
        if (cause instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
    }

    private static String reason(Throwable failure) {
        Throwable current = failure;
        // Walks down to the deepest cause, so an Adapter.Failure wrapped in an ExecutionException
        // is still found.
        while (current.getCause() != null) {
            current = current.getCause();
        }
        // Only the deepest cause is checked; an Adapter.Failure higher up the chain with some
        // other root gives read_failed.
        return current instanceof Adapter.Failure
                ? current.getMessage() : "read_failed";
    }

    /**
     * Synchronized so that concurrent first calls create one pool only.
     */
    private synchronized ExecutorService pool() {
        if (pool == null) {
            pool = Executors.newFixedThreadPool(THREADS,
                    runnable -> {
                        Thread thread = new Thread(runnable, "medsync-charts");
                        // Daemon threads do not keep the JVM alive; the pool itself is never shut
                        // down here.
                        thread.setDaemon(true);
                        return thread;
                    });
        }
        return pool;
    }
}

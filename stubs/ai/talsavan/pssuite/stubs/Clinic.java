// The stand-in host's whole state, read from one clinic data file with Jackson onto the stand-in
// classes' own fields. One clinic object serves every access interface of the stand-in.
package ai.talsavan.pssuite.stubs;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.terida.netmedical.dto.PatientDTO;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import netmedical.addressbook.AddressAccessI;
import netmedical.addressbook.AddressDTO;
import netmedical.application.ClinicInfo;
import netmedical.appointments.Appointment;
import netmedical.appointments.AppointmentAccessI;
import netmedical.appointments.BackgroundAppointmentDTO;
import netmedical.appointments.Provider;
import netmedical.client.callbacks.uicallbacks.CallbackI;
import netmedical.demographics.PatientAccessI;
import netmedical.nmr.MultimediaAccessI;
import netmedical.nmr.NMRAccessI;
import netmedical.nmr.NMRPatientDataTransfer;
import netmedical.nmr.NMRPatientI;
import netmedical.nmr.PatientBrowser;
import netmedical.nmr.PatientPiece;
import netmedical.nmr.TransactionLogAccessI;
import netmedical.nmr.TransactionNoteChangeHistory;
import netmedical.nmr.patientpieces.MultimediaData;
import netmedical.nmr.patientpieces.MultimediaInfo;
import netmedical.server.checkout.CheckoutConflictException;
import netmedical.server.checkout.CheckoutRequest;
import netmedical.server.checkout.CheckoutToken;
import netmedical.users.User;
import netmedical.util.NmDate;

public class Clinic implements AppointmentAccessI, PatientAccessI, AddressAccessI, NMRAccessI,
    MultimediaAccessI, TransactionLogAccessI {
  // Fields only, private ones included, so the data file names the classes' own fields.
  // Attachments come as base64 text, which may pass Jackson's default limit on a string.
  public static final ObjectMapper MAPPER = new ObjectMapper(JsonFactory.builder()
      .streamReadConstraints(StreamReadConstraints.builder().maxStringLength(Integer.MAX_VALUE).build())
      .build())
      .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
      .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
      .setVisibility(PropertyAccessor.CREATOR, Visibility.ANY);

  private static volatile Clinic current;

  public ClinicInfo info;
  public boolean sensitiveMachine;
  public List<Integer> features = new ArrayList<>();
  public List<User> users = new ArrayList<>();
  // Null: nobody is signed in.
  public Integer sessionUserId;
  public List<Provider> providers = new ArrayList<>();
  public List<Appointment> appointments = new ArrayList<>();
  public List<BackgroundAppointmentDTO> scheduleBlocks = new ArrayList<>();
  public List<PatientDTO> patients = new ArrayList<>();
  public List<AddressDTO> addressBook = new ArrayList<>();
  public List<Chart> charts = new ArrayList<>();
  // The chart windows open on this machine.
  public List<PatientBrowser> browsers = new ArrayList<>();
  // Patients that another client holds checked out.
  public List<Integer> checkedOutElsewhere = new ArrayList<>();
  private final transient Set<Integer> checkedOut = new HashSet<>();
  // The clinic's list of lab tests: name by test number.
  public Map<Integer, String> labTests = new TreeMap<>();

  // The data file becomes the clinic that every stand-in class serves from.
  public static Clinic load(Path data) throws IOException {
    current = MAPPER.readValue(data.toFile(), Clinic.class);
    return current;
  }

  public static Clinic current() {
    return current;
  }

  @Override
  public Provider[] RmiGetProviderInfo() {
    return providers.toArray(new Provider[0]);
  }

  @Override
  public Appointment[] RmiReadAppts(NmDate[] dates, int[] providerIds, boolean flag, boolean otherFlag) {
    List<Appointment> found = new ArrayList<>();
    for (Appointment appointment : appointments) {
      if (on(appointment.getDate(), dates) && among(appointment.getProviderID(), providerIds)) {
        found.add(appointment);
      }
    }
    return found.toArray(new Appointment[0]);
  }

  @Override
  public BackgroundAppointmentDTO[] RmiReadBackgroundAppts(NmDate[] dates, int[] providerIds) {
    List<BackgroundAppointmentDTO> found = new ArrayList<>();
    for (BackgroundAppointmentDTO block : scheduleBlocks) {
      if (on(block.getDate(), dates) && among(block.getProviderID(), providerIds)) found.add(block);
    }
    return found.toArray(new BackgroundAppointmentDTO[0]);
  }

  @Override
  public PatientDTO[] RmiLoadBunch(Collection<?> patNums) {
    PatientDTO[] slots = new PatientDTO[patNums.size()];
    int slot = 0;
    for (Object patNum : patNums) slots[slot++] = patient(((Number) patNum).intValue());
    return slots;
  }

  @Override
  public int[] RmiGetAllIds() {
    int[] ids = new int[patients.size()];
    for (int i = 0; i < ids.length; i++) ids[i] = patients.get(i).getPatNum();
    return ids;
  }

  @Override
  public AddressDTO[] RmiGetAddressesWithPhysNum() {
    List<AddressDTO> found = new ArrayList<>();
    for (AddressDTO address : addressBook) {
      String number = address.getPhysicianNumber();
      if (number != null && !number.trim().isEmpty()) found.add(address);
    }
    return found.toArray(new AddressDTO[0]);
  }

  @Override
  public synchronized NMRPatientDataTransfer RmiReadPatient(int patNum) {
    Chart chart = chart(patNum);
    return new NMRPatientDataTransfer(chart == null ? null : chart.copy());
  }

  @Override
  public synchronized CheckoutToken RmiCheckOutData(CallbackI callback, CheckoutRequest request,
      Exception origin) throws CheckoutConflictException {
    int patNum = request.getPatNum();
    if (checkedOutElsewhere.contains(patNum) || !checkedOut.add(patNum)) {
      throw new CheckoutConflictException();
    }
    return new CheckoutToken(patNum);
  }

  @Override
  public synchronized void RmiCheckInData(CheckoutToken[] tokens) {
    for (CheckoutToken token : tokens) checkedOut.remove(token.getPatNum());
  }

  @Override
  public List<MultimediaInfo> RmiGetMultimediaForPatient(int patNum, boolean flag) {
    Chart chart = chart(patNum);
    return chart == null ? Collections.<MultimediaInfo>emptyList() : new ArrayList<>(chart.attachments);
  }

  @Override
  public MultimediaData RmiGetMultimediaByID(int id) {
    for (Chart chart : charts) {
      for (MultimediaData attachment : chart.attachments) {
        if (attachment.getId() == id) return attachment;
      }
    }
    return null;
  }

  @Override
  public List<TransactionNoteChangeHistory> RmiGetNoteChangeHistory(int patNum, int transactionNumber) {
    Chart chart = chart(patNum);
    List<TransactionNoteChangeHistory> changes = chart == null ? null : chart.noteHistory.get(transactionNumber);
    return changes == null ? Collections.<TransactionNoteChangeHistory>emptyList() : changes;
  }

  // Stores a read chart's new pieces, each with a fresh id, under that patient's checkout.
  public synchronized void save(CheckoutToken token, NMRPatientI patient) {
    if (token.getPatNum() != patient.getPatNum() || !checkedOut.contains(token.getPatNum())) {
      throw new IllegalStateException("patient " + patient.getPatNum() + " is not checked out");
    }
    int lastId = 0;
    for (Chart chart : charts) {
      for (PatientPiece piece : chart.pieces) lastId = Math.max(lastId, piece.getIdAsInt());
    }
    for (PatientPiece piece : patient.getNewPieces()) {
      piece.setId(++lastId);
      chart(patient.getPatNum()).pieces.add(piece);
    }
  }

  private Chart chart(int patNum) {
    for (Chart chart : charts) {
      if (chart.patNum == patNum) return chart;
    }
    return null;
  }

  private PatientDTO patient(int patNum) {
    for (PatientDTO patient : patients) {
      if (patient.getPatNum() == patNum) return patient;
    }
    return null;
  }

  private static boolean on(NmDate date, NmDate[] dates) {
    if (date == null) return false;
    for (NmDate day : dates) {
      if (day.getDateObject().equals(date.getDateObject())) return true;
    }
    return false;
  }

  private static boolean among(int id, int[] ids) {
    for (int candidate : ids) {
      if (candidate == id) return true;
    }
    return false;
  }
}

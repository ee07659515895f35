// Stand-in for the host's TreatmentAction: a prescription, renewal or immunization.
package netmedical.nmr.patientpieces;

import com.terida.netmedical.dto.AbstractDTO;
import netmedical.nmr.treatments.Route;
import netmedical.util.NmFixedDate;

public class TreatmentAction extends AbstractDTO {
  private String type;
  private String name;
  private NmFixedDate effectiveDate;
  private String instructionsDisplay;
  private String strengthAmount;
  private String strengthUnits;
  private Route route;
  private String quantityText;
  private String prescriptionStatus;
  private String immLotNumber;
  private String immSite;
  private String immManufacturer;
  private TreatmentAction parentTreatmentAction;

  public String getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  public NmFixedDate getEffectiveDate() {
    return effectiveDate;
  }

  public String getInstructionsDisplay() {
    return instructionsDisplay;
  }

  public String getStrengthAmount() {
    return strengthAmount;
  }

  public String getStrengthUnits() {
    return strengthUnits;
  }

  public Route getRoute() {
    return route;
  }

  public String getQuantityText() {
    return quantityText;
  }

  public String getPrescriptionStatus() {
    return prescriptionStatus;
  }

  public String getImmLotNumber() {
    return immLotNumber;
  }

  public String getImmSite() {
    return immSite;
  }

  public String getImmManufacturer() {
    return immManufacturer;
  }

  public TreatmentAction getParentTreatmentAction() {
    return parentTreatmentAction;
  }
}

// Stand-in for the host's transaction log access interface.
package netmedical.nmr;

import java.util.List;

public interface TransactionLogAccessI {
  // The changes of one note, named by its transaction number.
  List<TransactionNoteChangeHistory> RmiGetNoteChangeHistory(int patNum, int transactionNumber);
}

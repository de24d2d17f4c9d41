import com.renritor.edfapi.DefaultOptionAdapter;
import com.renritor.edfapi.EDF;
import com.renritor.edfapi.EDFElement;

/** Prints a recording's preamble and the ASC text of every item. */
public class PrintRecording {

    public static void main(String[] args) throws Exception {
        EDF edf = new EDF(new DefaultOptionAdapter(), args[0]);
        System.out.print(edf.getPreambleText());
        while (edf.getNextData() != EDF.NO_PENDING_ITEMS) {
            EDFElement item = edf.getFloatData();
            System.out.print(item);
        }
        edf.closeEDFFile();
    }
}

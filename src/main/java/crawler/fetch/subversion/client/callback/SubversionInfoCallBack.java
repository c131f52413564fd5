package crawler.fetch.subversion.client.callback;

import org.tigris.subversion.javahl.Info2;
import org.tigris.subversion.javahl.InfoCallback;

/**
 * This is called by the API to process information about the item being read.
 * The Info2 contains data about the item including last modify date and revision number.
 *
 */
public class SubversionInfoCallBack implements InfoCallback {
    /**
     * The pertinent info
     */
    Info2 info2;

    @Override
    /** This is called by the API for every target; the last info received is kept
     */
    public void singleInfo(Info2 info) {
        info2 = info;
    }

    /**
     * The result of this implementation- the info object will be available for processing.
     * @return the Info2 object that came from the JavaHL API.
     */
    public Info2 getInfo2() {
        return info2;
    }

}

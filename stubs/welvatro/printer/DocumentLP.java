// Stand-in for the welvatro label printer SDK: no such printer is reachable from this machine. Connections fail to open.
package welvatro.printer;

import android.graphics.Bitmap;

public class DocumentLP
{
    public DocumentLP(String fontCode)
    {
    }

    public void writeImage(Bitmap image, int printheadWidth)
    {
    }

    public void writeText(String text)
    {
    }

    public byte[] getDocumentData()
    {
        return new byte[0];
    }
}

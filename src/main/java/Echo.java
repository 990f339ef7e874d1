/*
 * Echoes an XML document given as the first argument to standard output through a Xerces SAX
 * parser. Each element is printed as its name in angle brackets, and character data is printed as
 * it arrives. It exits 2 without an argument, 1 on any parse error and 0 on success.
 */
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Echo extends DefaultHandler { 
    public int i = 1;

    static public void main(String argv[]) { 
        if (argv.length == 0) { 
            System.exit(2);        
        }
   
        XMLReader p = new SAXParser(); 

        try {
            p.setContentHandler(new Echo());
            System.out.println();
            p.parse(argv[0]);
            System.out.println();
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        
		System.exit(0);
   }
    
    /**
     * SAX may split one text run over several calls, and printing each chunk at once keeps the
     * output in document order.
     */
    public void characters(char[] ch, int start, int length) {
        System.out.print(new String(ch,start,length));
    }

    public void startElement(String namespace, String name, 
                             String rawname, Attributes atts) {
        // Prints the name parameter, not rawname, followed by a space; attributes are not printed.
        System.out.print("<"+name+"> ");
    }

    public void endElement(String namespace, String name, 
                           String rawname) { 
        System.out.print("</"+name+">");
    }


}

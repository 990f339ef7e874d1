/*
 * Reads the whole repository file into a token list, each token with its line number for error
 * messages, then parses it with a cursor (next, peek, expect) that accepts class, namespace and
 * instance statements in any order. A class must be declared before it is named as a superclass or
 * as an instance's class, and an instance must come after a namespace statement. References are
 * kept as $labels and only resolved once every instance is read, so an instance may point to one
 * declared later in the file. The lookups that serve the CIM operations then read the class tables
 * and the instance list, and walk the superclass chain to decide subclassing.
 */
package cimom;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.sentrysoftware.wbem.javax.cim.CIMDataType;
import org.sentrysoftware.wbem.javax.cim.CIMObjectPath;
import org.sentrysoftware.wbem.javax.cim.CIMProperty;
import org.sentrysoftware.wbem.javax.cim.UnsignedInteger16;
import org.sentrysoftware.wbem.javax.cim.UnsignedInteger32;
import org.sentrysoftware.wbem.javax.cim.UnsignedInteger64;
import org.sentrysoftware.wbem.javax.wbem.WBEMException;

/**
 * Part of the stand-in CIM server (no CIM server is packaged here): the repository it serves,
 * read from a MOF-like text file whose format is described at the top of smis.mof. Holds the
 * declared classes with their superclass and the instances in file order, and answers the
 * lookups of the CIM operations. Class names, property names and namespaces compare ignoring
 * case; key values compare by their bare string form.
 */
class Repository
{
    /** A property of an instance; a reference holds the Inst it points to. */
    static class Prop
    {
        String sName;
        CIMDataType type;       // null for a reference
        boolean bKey;
        Object oValue;          // String, Boolean, UnsignedInteger16/32/64, an array of these, or an Inst
        String sLabel;          // a reference's label until it is resolved
    }

    /** An instance: its namespace, class and properties in file order. */
    static class Inst
    {
        String sNameSpace;
        String sClass;
        List<Prop> lProps = new ArrayList<Prop>();
    }

    private final Map<String, String> mClass = new LinkedHashMap<String, String>();    // lower name -> name
    private final Map<String, String> mSuper = new LinkedHashMap<String, String>();    // lower name -> lower superclass
    private final Map<String, String> mNameSpace = new LinkedHashMap<String, String>();
    private final Map<String, Inst> mLabel = new LinkedHashMap<String, Inst>();
    final List<Inst> lInstances = new ArrayList<Inst>();

    private List<String> lTok = new ArrayList<String>();
    private List<Integer> lLine = new ArrayList<Integer>();
    private int nPos = 0;

    /**
     * Reads a repository file.
     * @throws IOException when the file can't be read or is not in the repository format
     */
    Repository(String sFile) throws IOException
    {
        tokenize(new String(Files.readAllBytes(Paths.get(sFile)), StandardCharsets.UTF_8));
        String sNameSpace = null;
        while (nPos < lTok.size())
        {
            String s = next();
            if (s.equals("class"))
            {
                String sName = next();
                String sSuper = null;
                if (peek(":"))
                {
                    expect(":");
                    sSuper = next();
                    if (!mClass.containsKey(sSuper.toLowerCase()))
                        throw error("superclass " + sSuper + " is not declared");
                }
                expect(";");
                mClass.put(sName.toLowerCase(), sName);
                mSuper.put(sName.toLowerCase(), sSuper == null ? null : sSuper.toLowerCase());
            }
            else if (s.equals("namespace"))
            {
                sNameSpace = next();
                expect(";");
                mNameSpace.put(sNameSpace.toLowerCase(), sNameSpace);
            }
            else if (s.equals("instance"))
            {
                if (sNameSpace == null)
                    throw error("instance before any namespace");
                readInstance(sNameSpace);
            }
            else
                throw error("expected class, namespace or instance, not '" + s + "'");
        }
        for (Inst i : lInstances)
        {
            for (Prop p : i.lProps)
            {
                if (p.sLabel == null)
                    continue;
                p.oValue = mLabel.get(p.sLabel);
                if (p.oValue == null)
                    throw new IOException(sFile + ": unknown label " + p.sLabel);
            }
        }
        lTok = null;
        lLine = null;
    }

    private void readInstance(String sNameSpace) throws IOException
    {
        expect("of");
        Inst inst = new Inst();
        inst.sNameSpace = sNameSpace;
        inst.sClass = className(next());
        if (peek("as"))
        {
            expect("as");
            String sLabel = next();
            if (!sLabel.startsWith("$") || mLabel.containsKey(sLabel))
                throw error("bad or repeated label " + sLabel);
            mLabel.put(sLabel, inst);
        }
        expect("{");
        while (!peek("}"))
        {
            Prop p = new Prop();
            String sType = next();
            if (sType.equals("key"))
            {
                p.bKey = true;
                sType = next();
            }
            boolean bArray = peek("[");
            if (bArray)
            {
                expect("[");
                expect("]");
            }
            p.sName = next();
            expect("=");
            if (sType.equals("ref") && !bArray)
            {
                p.sLabel = next();
                if (!p.sLabel.startsWith("$"))
                    throw error("a reference names a $label");
            }
            else if (bArray)
            {
                List<Object> l = new ArrayList<Object>();
                expect("{");
                while (!peek("}"))
                {
                    l.add(scalar(sType, next()));
                    if (!peek("}"))
                        expect(",");
                }
                expect("}");
                p.type = type(sType, true);
                p.oValue = l.toArray(array(sType, l.size()));
            }
            else
            {
                p.type = type(sType, false);
                p.oValue = scalar(sType, next());
            }
            expect(";");
            inst.lProps.add(p);
        }
        expect("}");
        expect(";");
        lInstances.add(inst);
    }

    private static Object[] array(String sType, int n)
    {
        switch (sType)
        {
            case "string":  return new String[n];
            case "boolean": return new Boolean[n];
            case "uint16":  return new UnsignedInteger16[n];
            case "uint32":  return new UnsignedInteger32[n];
            default:        return new UnsignedInteger64[n];
        }
    }

    private CIMDataType type(String sType, boolean bArray) throws IOException
    {
        switch (sType)
        {
            case "string":  return bArray ? CIMDataType.STRING_ARRAY_T : CIMDataType.STRING_T;
            case "boolean": return bArray ? CIMDataType.BOOLEAN_ARRAY_T : CIMDataType.BOOLEAN_T;
            case "uint16":  return bArray ? CIMDataType.UINT16_ARRAY_T : CIMDataType.UINT16_T;
            case "uint32":  return bArray ? CIMDataType.UINT32_ARRAY_T : CIMDataType.UINT32_T;
            case "uint64":  return bArray ? CIMDataType.UINT64_ARRAY_T : CIMDataType.UINT64_T;
            default:        throw error("unknown type " + sType);
        }
    }

    private Object scalar(String sType, String s) throws IOException
    {
        try
        {
            switch (sType)
            {
                case "string":
                    if (!s.startsWith("\""))
                        throw error("expected a quoted string, not " + s);
                    return s.substring(1);
                case "boolean":
                    if (!s.equals("true") && !s.equals("false"))
                        throw error("expected true or false, not " + s);
                    return Boolean.valueOf(s);
                case "uint16":  return new UnsignedInteger16(Integer.parseInt(s));
                case "uint32":  return new UnsignedInteger32(Long.parseLong(s));
                case "uint64":  return new UnsignedInteger64(new BigInteger(s));
                default:        throw error("unknown type " + sType);
            }
        }
        catch (IllegalArgumentException e)
        {
            throw error("bad " + sType + " value " + s);
        }
    }

    /** Splits the text into words, quoted strings (kept with their opening quote) and marks. */
    private void tokenize(String s) throws IOException
    {
        int nLine = 1;
        int i = 0;
        while (i < s.length())
        {
            char c = s.charAt(i);
            if (c == '\n')
                nLine++;
            if (Character.isWhitespace(c))
                i++;
            else if (s.startsWith("//", i))
            {
                while (i < s.length() && s.charAt(i) != '\n')
                    i++;
            }
            else if (c == '"')
            {
                StringBuilder sb = new StringBuilder("\"");
                for (i++; i < s.length() && s.charAt(i) != '"'; i++)
                {
                    if (s.charAt(i) == '\\' && i + 1 < s.length())
                        i++;
                    sb.append(s.charAt(i));
                }
                if (i >= s.length())
                    throw new IOException("line " + nLine + ": unterminated string");
                i++;
                add(sb.toString(), nLine);
            }
            else if ("{}[];:=,".indexOf(c) >= 0)
            {
                add(String.valueOf(c), nLine);
                i++;
            }
            else
            {
                int n = i;
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_/$.-".indexOf(s.charAt(i)) >= 0))
                    i++;
                if (i == n)
                    throw new IOException("line " + nLine + ": unexpected character '" + c + "'");
                add(s.substring(n, i), nLine);
            }
        }
    }

    private void add(String sTok, int nLine)
    {
        lTok.add(sTok);
        lLine.add(nLine);
    }

    private String next() throws IOException
    {
        if (nPos >= lTok.size())
            throw new IOException("unexpected end of repository file");
        return lTok.get(nPos++);
    }

    private boolean peek(String s)
    {
        return nPos < lTok.size() && lTok.get(nPos).equals(s);
    }

    private void expect(String s) throws IOException
    {
        if (!next().equals(s))
        {
            nPos--;
            throw error("expected '" + s + "', not '" + lTok.get(nPos) + "'");
        }
    }

    private IOException error(String sWhy)
    {
        return new IOException("line " + lLine.get(Math.max(0, Math.min(nPos, lLine.size()) - 1)) + ": " + sWhy);
    }

    private String className(String sName) throws IOException
    {
        String s = mClass.get(sName.toLowerCase());
        if (s == null)
            throw error("class " + sName + " is not declared");
        return s;
    }

    // ---------------------------------------------------------------- lookups

    /** @return the namespace as the file spells it; CIM_ERR_INVALID_NAMESPACE when unknown */
    String nameSpace(String sNameSpace) throws WBEMException
    {
        String s = sNameSpace == null ? null : mNameSpace.get(sNameSpace.toLowerCase());
        if (s == null)
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_NAMESPACE, "No namespace " + sNameSpace);
        return s;
    }

    /** @throws WBEMException CIM_ERR_INVALID_CLASS when the class is not declared */
    void checkClass(String sClass) throws WBEMException
    {
        if (sClass == null || !mClass.containsKey(sClass.toLowerCase()))
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_CLASS, "No class " + sClass);
    }

    /** @return whether sClass is sAncestor or declared under it (false for undeclared classes) */
    boolean isA(String sClass, String sAncestor)
    {
        String s = sClass == null ? null : sClass.toLowerCase();
        while (s != null)
        {
            if (s.equalsIgnoreCase(sAncestor))
                return true;
            s = mSuper.get(s);
        }
        return false;
    }

    /**
     * @return the subclasses of sClass (the top-level classes when sClass is null), all of
     *         them below it when bDeep, in declaration order
     */
    List<String> classNames(String sClass, boolean bDeep) throws WBEMException
    {
        if (sClass != null)
            checkClass(sClass);
        List<String> l = new ArrayList<String>();
        for (Map.Entry<String, String> e : mClass.entrySet())
        {
            String sSuper = mSuper.get(e.getKey());
            if (sClass == null ? (bDeep || sSuper == null)
                    : (bDeep ? !e.getKey().equalsIgnoreCase(sClass) && isA(e.getKey(), sClass)
                             : sClass.equalsIgnoreCase(sSuper)))
                l.add(e.getValue());
        }
        return l;
    }

    /** @return the instances of sClass and its subclasses in that namespace, in file order */
    List<Inst> instances(String sNameSpace, String sClass) throws WBEMException
    {
        checkClass(sClass);
        List<Inst> l = new ArrayList<Inst>();
        for (Inst i : lInstances)
            if (i.sNameSpace.equalsIgnoreCase(sNameSpace) && isA(i.sClass, sClass))
                l.add(i);
        return l;
    }

    /** @return the instance the path names in that namespace; CIM_ERR_NOT_FOUND when none */
    Inst find(String sNameSpace, CIMObjectPath p) throws WBEMException
    {
        for (Inst i : instances(sNameSpace, p.getObjectName()))
            if (keysMatch(i, p.getKeys()))
                return i;
        throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "No instance " + p);
    }

    private boolean keysMatch(Inst i, CIMProperty<?>[] aKeys)
    {
        int n = 0;
        for (Prop k : i.lProps)
        {
            if (!k.bKey)
                continue;
            n++;
            CIMProperty<?> given = null;
            for (CIMProperty<?> g : aKeys)
                if (g.getName().equalsIgnoreCase(k.sName))
                    given = g;
            if (given == null || !sameValue(k, given.getValue()))
                return false;
        }
        return n == aKeys.length;
    }

    /** A reference key may come as a path or as the path's string form. */
    private boolean sameValue(Prop k, Object oGiven)
    {
        if (!(k.oValue instanceof Inst))
            return String.valueOf(k.oValue).equals(String.valueOf(oGiven));
        Inst t = (Inst) k.oValue;
        CIMObjectPath p = null;
        try
        {
            p = oGiven instanceof CIMObjectPath ? (CIMObjectPath) oGiven : new CIMObjectPath(String.valueOf(oGiven));
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
        return (p.getNamespace() == null || p.getNamespace().length() == 0
                    || p.getNamespace().equalsIgnoreCase(t.sNameSpace))
                && isA(t.sClass, p.getObjectName()) && keysMatch(t, p.getKeys());
    }

    /**
     * Follows the associations (in any namespace) that refer to o in the role sRole.
     * @return the pairs {association, instance at its other end}, in file order; with
     *         bEnds false the associations alone, each once
     */
    List<Inst[]> links(Inst o, String sAssocClass, String sRole, String sResultClass, String sResultRole,
            boolean bEnds) throws WBEMException
    {
        if (sAssocClass != null)
            checkClass(sAssocClass);
        if (sResultClass != null)
            checkClass(sResultClass);
        List<Inst[]> l = new ArrayList<Inst[]>();
        for (Inst a : lInstances)
        {
            if (sAssocClass != null && !isA(a.sClass, sAssocClass))
                continue;
            for (Prop p : a.lProps)
            {
                if (p.oValue != o || (sRole != null && !sRole.equalsIgnoreCase(p.sName)))
                    continue;
                if (!bEnds)
                {
                    l.add(new Inst[] { a, null });
                    break;
                }
                for (Prop q : a.lProps)
                {
                    if (q == p || !(q.oValue instanceof Inst))
                        continue;
                    if ((sResultRole == null || sResultRole.equalsIgnoreCase(q.sName))
                            && (sResultClass == null || isA(((Inst) q.oValue).sClass, sResultClass)))
                        l.add(new Inst[] { a, (Inst) q.oValue });
                }
            }
        }
        return l;
    }
}

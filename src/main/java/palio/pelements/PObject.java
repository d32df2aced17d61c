/*
 * Holds a stored object's metadata and its source text (tag), and compiles that source on first
 * use into tagStruct. Language 1 is compiled by PalioCompiler into a list that execute runs.
 * Language 101 is compiled by the instance's Groovy engine into a class that getPalioClass
 * returns. precompile compiles only while tagStruct is null and under the object's lock, and
 * compileTag may then drop the source when the instance does not cache code. Serialization writes
 * only metadata and source, so a copy that has been read back compiles again.
 */
package palio.pelements;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;

import palio.Current;
import palio.Instance;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.compiler.PalioCompiler;
import palio.compiler.parser.Language;

public final class PObject implements Serializable, PElement {
    private Long ID;
    private Long typeID;
    private Long languageTypeId;
    private Date created;
    private Date lastUpdated;
    private String name;
    private String tag;
    private String description;
    private String code;
    /**
     * Null until compiled, then a list (language 1 or a null tag) or a Class (language 101). It is
     * volatile so that the unlocked check in precompile sees the value set inside the lock.
     */
    private volatile Object tagStruct;
    private boolean compress;
    private Instance instance;

    public Long getLanguageTypeId() {
        return languageTypeId;
    }

    public PObject(Instance instance, Long ID, Long typeID, Date created, Date lastUpdated, String name, String tag, String description, String code,
            boolean compress, Long languageTypeId) {
        this.instance = instance;
        this.ID = ID;
        this.typeID = typeID;
        this.created = created;
        this.lastUpdated = lastUpdated;
        this.name = name;
        this.tag = tag;
        this.description = description;
        this.code = code;
        this.compress = compress;
        this.languageTypeId = languageTypeId;
    }

    public final Long getID() {
        return ID;
    }

    public final Long getTypeID() {
        return typeID;
    }

    public final Date getCreated() {
        return created;
    }

    public final Date getLastUpdated() {
        return lastUpdated;
    }

    public final String getName() {
        return name;
    }

    public final String getTag() {
        return tag;
    }

    public final String getDescription() {
        return description;
    }

    public final String getCode() {
        return code;
    }

    public final Object execute(Object[] parameters) throws PalioException {
        Current current = Instance.getCurrent();
        ObjectExecutionContext oldContext = current.getObjectExecutionContext();
        // The parameters are visible through the new context for the whole run. The previous
        // context is put back in finally even on failure, so nested executions each see their own
        // parameters.
        ObjectExecutionContext newContext = new ObjectExecutionContext(PObject.this, parameters);
        current.setObjectExecutionContext(newContext);
        try {
            precompile();
            // A Class from language 101, or the null left by any other language id, ends here.
            if (!(tagStruct instanceof LinkedList)) {
                throw new PalioException("Object of code " + code + " is not a palio code");
            }
            return PalioCompiler.executeWithReturn((LinkedList) tagStruct);
        } finally {
            current.setObjectExecutionContext(oldContext);
        }
    }

    public final Class getPalioClass() throws PalioException {
        precompile();
        if (tagStruct instanceof Class) {
            return (Class) tagStruct;
        }
        throw new PalioException("Object of code " + code + " is not a palio class");
    }

    public void precompile() throws PalioException {
        if (tagStruct == null) {
            synchronized (this) {
                // A compileTag that throws leaves tagStruct null, so the next call compiles again.
                if (tagStruct == null) { //so called "double-checked locking idiom"
                    compileTag();
                }
            }
        }
    }

    public final void compileTag() throws PalioException {
        if (tag == null) {
            // A null tag yields an empty list, so execute runs nothing and getPalioClass throws.
            tagStruct = new LinkedList();
        } else {
            if (languageTypeId.longValue() == 1L) {
                // Current may be null; when present, a context for this object with no parameters
                // is in place while compiling and is restored afterwards.
                Current currentLocal = Instance.getCurrent();
                ObjectExecutionContext context = null;
                if (currentLocal != null) {
                    context = currentLocal.getObjectExecutionContext();
                    ObjectExecutionContext newContext = new ObjectExecutionContext(PObject.this, null);
                    currentLocal.setObjectExecutionContext(newContext);
                }
                try {
                    tagStruct = PalioCompiler.compileTag(tag, compress);
                    //Clear local types now
                    Language.getAndClearLocalTypes();
                } finally {
                    if (currentLocal != null) {
                        currentLocal.setObjectExecutionContext(context);
                    }
                }
            } else if (languageTypeId.longValue() == 101L) {
                try {
                    // Syntax errors reach here as ClassNotFoundException and are wrapped.
                    tagStruct = instance.getGroovyEngine().compileToPalioClass(ID, code, tag);
                } catch (ClassNotFoundException e) {
                    throw new PalioException(e);
                }
            }

        }
        // With the tag dropped, a later direct compileTag call finds tag null and sets tagStruct
        // to an empty list.
        if (!instance.cacheCode()) {
            tag = null;
        }
    }

    /**
     * tagStruct, compress and instance are not written, so after reading, compress is false and
     * instance stays null until setInstance. An object whose source was dropped after compiling
     * (cacheCode off) can't be written, unless that source ran nothing.
     */
    private void writeObject(ObjectOutputStream stream)
            throws IOException {
        // Compares with a new empty list: a Class or a non-empty list fails, while an uncompiled
        // (null) or empty result passes.
        if (tag == null && tagStruct != null && !tagStruct.equals(new LinkedList())) {
            throw new NotSerializableException("Object of code " + code + " has no source to write");
        }
        // The field order here must match readObject.
        stream.writeObject(ID);
        stream.writeObject(typeID);
        stream.writeObject(created);
        stream.writeObject(lastUpdated);
        stream.writeObject(name);
        stream.writeObject(tag);
        stream.writeObject(description);
        stream.writeObject(code);
        stream.writeObject(languageTypeId);
    }

    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        // tagStruct is left null, so the copy that was read compiles from tag on first use.
        ID = (Long) stream.readObject();
        typeID = (Long) stream.readObject();
        created = (Date) stream.readObject();
        lastUpdated = (Date) stream.readObject();
        name = (String) stream.readObject();
        tag = (String) stream.readObject();
        description = (String) stream.readObject();
        code = (String) stream.readObject();
        languageTypeId = (Long) stream.readObject();
    }

    /**
     * compileTag calls instance.cacheCode(), so a copy that was read back needs this call before
     * it compiles.
     */
    public void setInstance(Instance instance) {
        this.instance = instance;
    }
}

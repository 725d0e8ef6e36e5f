package com.dordelin.wifiloginnew.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads objects written by older versions of the app: where the stored serialVersionUID differs
 * from the one of the local class of the same name, the local class's description is used.
 */
public class CompatObjectInputStream extends ObjectInputStream {

    public CompatObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
        ObjectStreamClass stored = super.readClassDescriptor();
        try {
            ObjectStreamClass local = ObjectStreamClass.lookup(Class.forName(stored.getName(), false, getClass().getClassLoader()));
            if (local != null && local.getSerialVersionUID() != stored.getSerialVersionUID()) {
                return local;
            }
        } catch (ClassNotFoundException ex) {
            // no such class here: the stream reports it when it resolves the class
        }
        return stored;
    }
}

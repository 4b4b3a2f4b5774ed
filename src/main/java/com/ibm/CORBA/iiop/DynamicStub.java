package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.ObjectImpl;

/** A CORBA object standing for a dynamic stub: the ObjectImpl stub behind it does the work. */
public class DynamicStub extends ObjectImpl {

    private final ObjectImpl stub;

    public DynamicStub(ObjectImpl stub) {
        this.stub = stub;
        // Sharing the stub's delegate makes calls on this object reach the same remote object as
        // the stub.
        _set_delegate(stub._get_delegate());
    }

    public ObjectImpl getStub() {
        return stub;
    }

    public String[] _ids() {
        // The type ids are the stub's.
        return stub._ids();
    }
}

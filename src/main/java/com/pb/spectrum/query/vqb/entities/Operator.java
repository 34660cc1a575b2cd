package com.pb.spectrum.query.vqb.entities;

/**
 * An operator that compares a query parameter with its values; its id is the name of its {@link OperatorType}.
 */
public class Operator
{
    public enum OperatorType
    {
        EQUALS, NOTEQUALS, GREATERTHAN, GREATERTHANOREQUAL, LESSTHAN, LESSTHANOREQUAL,
        CONTAINS, NOTCONTAINS, STARTSWITH, NOTSTARTSWITH, ENDSWITH, NOTENDSWITH,
        EXISTSIN, NOTIN, BETWEEN;

        public Operator getOperator()
        {
            return new Operator(toString());
        }
    }

    private String id;

    public Operator()
    {
    }

    public Operator(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }
}

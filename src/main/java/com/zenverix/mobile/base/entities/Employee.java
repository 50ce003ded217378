/*
 * Holds a worker's identity, login data, and current employment and duty state, keyed locally by a
 * PrimaryKey. The main constructor sets only the identity and login fields and marks the employee
 * primary. Status and duty status start at LoggedOff and None, and the change time stays null.
 * Equality rests on the id alone, compared without regard to case, and credentials are built fresh
 * from the id and password on each request.
 */
package com.zenverix.mobile.base.entities;

import java.util.Date;

public class Employee implements IPrimaryKeyed
{
    private PrimaryKey _key;
    private String _region;
    private String _id;
    private String _workerId;
    private boolean _isDriver;
    private String _firstName;
    private String _lastName;
    private String _password;
    private EmployeeStatus _status = EmployeeStatus.LoggedOff;
    private DutyStatus _dutyStatus = DutyStatus.None;
    private Date _dutyStatusChangeTime;
    private boolean _isPrimary;

    /**
     * Uses empty strings and a new key, so the string getters of a default employee return
     * non-null values.
     */
    public Employee()
    {
        this(new PrimaryKey(), "", "", "", false, "", "", "");
    }

    public Employee( PrimaryKey key, String region, String id, String workerId, boolean isDriver, String firstName, String lastName,  String password)
    {
        _key = key;
        _region = region;
        _id = id;
        _workerId = workerId;
        _isDriver = isDriver;
        _firstName = firstName;
        _lastName = lastName;
        _password = password;
        _isPrimary = true;
    }

    /**
     * Copies only the constructor arguments: status, duty status and change time reset to their
     * defaults, and _isPrimary becomes true again. The key object is shared with the source, not
     * duplicated.
     */
    public Employee(Employee employee)
    {
        this(employee._key, employee._region, employee._id, employee._workerId, employee._isDriver, employee._firstName, employee._lastName, employee._password);
    }
    
    @Override
    public PrimaryKey getKey()
    {
        return _key;
    }

    public void setKey(PrimaryKey key)
    {
        _key = key;
    }

    public String getRegion()
    {
        return _region;
    }

    public void setRegion(String region)
    {
        _region = region;
    }

    public String getFirstName()
    {
        return _firstName;
    }

    public void setFirstName(String firstName)
    {
        _firstName = firstName;
    }

    public String getLastName()
    {
        return _lastName;
    }

    public void setLastName(String lastName)
    {
        _lastName = lastName;
    }

    public String getPassword()
    {
        return _password;
    }

    public void setPassword(String password)
    {
        _password = password;
    }

    public String getId()
    {
        return _id;
    }

    public void setId(String id)
    {
        _id = id;
    }

    public String getWorkerId()
    {
        return _workerId;
    }

    public void setWorkerId(String value)
    {
        _workerId = value;
    }

    /**
     * Joins the names with one space; an unset name appears as the text null.
     */
    public String getName()
    {
        return _firstName + " " + _lastName;
    }
    
    public UserCredentials getCredentials()
    {
        return new UserCredentials(_id, _password);
    }

    public boolean isDriver()
    {
        return _isDriver;
    }

    public void setDriver(boolean isDriver)
    {
        _isDriver = isDriver;
    }
    
    public EmployeeStatus getStatus()
    {
        return _status;
    }
    
    public void setStatus(EmployeeStatus value)
    {
        _status = value;
    }

    public DutyStatus getDutyStatus()
    {
        return _dutyStatus;
    }

    public void setDutyStatus(DutyStatus value)
    {
        _dutyStatus = value;
    }

    public Date getDutyStatusChangeTime()
    {
        return _dutyStatusChangeTime;
    }

    public void setDutyStatusChangeTime(Date value)
    {
        _dutyStatusChangeTime = value;
    }

    public boolean isPrimary()
    {
        return _isPrimary;
    }

    public void setIsPrimary(boolean value)
    {
        _isPrimary = value;
    }

    /**
     * Leaves out the password and the worker id; a null change time prints as an empty string.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder("Employee [_status=");
        builder.append(_status)
               .append(", _key=")
               .append(_key)
               .append(", _region=")
               .append(_region)
               .append(", _isDriver=")
               .append(_isDriver)
               .append(", _firstName=")
               .append(_firstName)
               .append(", _lastName=")
               .append(_lastName)
               .append(", _dutyStatus=")
               .append(_dutyStatus)
               .append(", _dutyStatusChangeTime=")
               .append(_dutyStatusChangeTime != null ? _dutyStatusChangeTime : "")
               .append(", _id=")
               .append(_id)
               .append(", _isPrimary")
               .append(_isPrimary)
               .append("]");

        return builder.toString();
    }

    /**
     * Rejects any argument whose class is not exactly Employee, including subclasses. Ids "ab1"
     * and "AB1" count as the same employee, and a null _id on this side throws.
     */
    @Override
    public boolean equals(Object object)
    {
        if (object == null)
            return false;

        if (object.getClass() != Employee.class)
            return false;

        Employee otherEmployee = (Employee)object;

        return _id.equalsIgnoreCase(otherEmployee.getId());
    }

    /**
     * Login and shift state of the employee, kept separate from the DutyStatus codes.
     */
    public enum EmployeeStatus
    {
        LoggedOff,
        OffDuty,
        OnDuty,
        OnBreak;


        /**
         * LoggedOff counts as off duty along with OffDuty; OnDuty and OnBreak do not.
         */
        public boolean isOffDuty()
        {
            return this == OffDuty || this == LoggedOff;
        }
    }
}

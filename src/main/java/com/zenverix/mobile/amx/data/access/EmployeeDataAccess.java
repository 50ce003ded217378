/*
 * Maps Employee entities to rows of the Employee table and back. It also looks up the primary
 * driver, the co-driver, the primary driver's status and an employee by EmployeeId. Each lookup
 * runs a filtered query, converts the cursor with the base class's getAll, keeps the first entity
 * and closes the cursor in a finally block.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.DutyStatus;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.PrimaryKey;

import java.util.List;

public class EmployeeDataAccess extends DatabaseDataAccess<Employee> {

    public static final String TABLE_NAME = "Employee";

    private static final String KEY_EmployeeId = "EmployeeId";
    private static final String KEY_IsDriver = "IsDriver";
    private static final String KEY_FirstName = "FirstName";
    private static final String KEY_LastName = "LastName";
    private static final String KEY_DutyStatus = "DutyStatus";
    private static final String KEY_DutyStatusChangeTime = "DutyStatusChangeTime";
    private static final String KEY_RegionId = "RegionId";
    private static final String KEY_Password = "Password";
    private static final String KEY_WorkerId = "WorkerId";
    private static final String KEY_IsPrimary = "IsPrimary";
    private static final String KEY_EmployeeStatus = "EmployeeStatus";

    public EmployeeDataAccess(DatabaseConnection databaseConnection) {
        super(databaseConnection, TABLE_NAME);
    }

    @Override
    public ContentValues prepareForInsert(Employee employee) {
        ContentValues cv = new ContentValues();

        cv.put(KEY_EmployeeId, employee.getId());
        cv.put(KEY_WorkerId, employee.getWorkerId());
        cv.put(KEY_IsDriver, employee.isDriver());
        cv.put(KEY_FirstName, employee.getFirstName());
        cv.put(KEY_LastName, employee.getLastName());
        cv.put(KEY_RegionId, employee.getRegion());
        cv.put(KEY_Password, employee.getPassword());
        // The status is stored as text, and getData parses it back with valueOf, so the stored
        // text must match an EmployeeStatus constant name or reading the row throws.
        cv.put(KEY_EmployeeStatus, String.valueOf(employee.getStatus()));
        // Duty status is stored as its integer code and restored with DutyStatus.fromInteger, so
        // the two conversions must stay in step.
        cv.put(KEY_DutyStatus, employee.getDutyStatus().toInteger());
        // The change time and the primary flag go through the base helpers and are read back with
        // the matching getDate and getBoolean.
        putDate(cv, KEY_DutyStatusChangeTime, employee.getDutyStatusChangeTime());
        putBoolean(cv, KEY_IsPrimary, employee.isPrimary());
        return cv;
    }

    @Override
    public Employee getData(Cursor cursor) {
        Employee employee = new Employee();

        employee.setKey(new PrimaryKey(cursor.getLong(cursor.getColumnIndexOrThrow("_id"))));
        employee.setId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_EmployeeId)));
        employee.setWorkerId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_WorkerId)));
        // Any non-zero integer in IsDriver reads back as true.
        employee.setDriver(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_IsDriver)) != 0);
        employee.setFirstName(cursor.getString(cursor.getColumnIndexOrThrow(KEY_FirstName)));
        employee.setLastName(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LastName)));
        employee.setRegion(cursor.getString(cursor.getColumnIndexOrThrow(KEY_RegionId)));
        employee.setPassword(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Password)));
        employee.setDutyStatus(DutyStatus.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_DutyStatus))));
        employee.setDutyStatusChangeTime(getDate(cursor, KEY_DutyStatusChangeTime));
        employee.setStatus(Employee.EmployeeStatus.valueOf(Employee.EmployeeStatus.class, cursor.getString(cursor.getColumnIndexOrThrow(KEY_EmployeeStatus))));
        employee.setIsPrimary(getBoolean(cursor, KEY_IsPrimary));
        return employee;
    }

    public Employee.EmployeeStatus retrieveEmployeeStatus() {
        Employee driver = retrievePrimaryDriver();
        // With no primary driver row, the status falls back to LoggedOff.
        return driver == null ? Employee.EmployeeStatus.LoggedOff : driver.getStatus();
    }

    public Employee retrievePrimaryDriver() {
        return retrieveDriver(true);
    }

    public Employee retrieveCoDriver() {
        return retrieveDriver(false);
    }

    private Employee retrieveDriver(boolean isPrimary) {
        Cursor cursor = null;

        // The flag is passed to the IsPrimary filter as the text "1" or "0".
        String[] args = new String[]{isPrimary ? "1" : "0"};
        Employee employee = null;
        String whereClause = KEY_IsPrimary + " = ?";

        try {
            cursor = _databaseConnection.query(_table, null, whereClause, args, null, null, null, null);

            List<Employee> employeeList = getAll(cursor);

            // When several rows share the flag, the first one the cursor returns wins, because the
            // query sets no order; null means no row matched.
            if (employeeList.size() > 0) {
                employee = employeeList.get(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return employee;
    }

    public Employee retrieveById(String id) {
        Cursor cursor = null;

        String whereClause = EmployeeDataAccess.KEY_EmployeeId + " = ?";
        String[] whereArgs = new String[]{id};

        try {
            cursor = _databaseConnection.query(_table, null, whereClause, whereArgs, null, null, null, null);
            List<Employee> list = getAll(cursor);
            // Returns the first row with this EmployeeId, or null when none exists; the query
            // gives no order, so with duplicates the pick is whichever row comes first.
            if (list != null && list.size() != 0) {
                return list.get(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}

package com.velmebex.express.login.data

/**
 * Each entry carries a fixed int code that is not its ordinal, so match on int, never on ordinal
 * or declaration order.
 */
enum class PositionCategory(val int: Int) {
    /**
     * SUPER_ADMIN and DEFAULT use 99 and 98, well above the job roles, so new roles can be added
     * below them without a clash.
     */
    SUPER_ADMIN(99), //super Admin
    DEFAULT(98),

    /**
     * Codes 0 to 50 run without gaps; give a new role the next unused number and never reuse or
     * renumber an existing one.
     */
    STORE_ASSIGNER(0), // Assigner
    COURIER(1), // Courier
    STORE_KEEPER(2), // Storekeeper
    STORE_MANAGER(3), // Store Manager
    STORE_CASHIER(4), // Store Cashier
    CUSTOMER_SERVICE_AGENT(5), // Customer Service Agent
    CUSTOMER_SERVICE_MANAGER(6), //Customer Service Manager
    OPERATION_SPECIALIST(7), // Operation Specialist
    OPERATION_MANAGER(8), // Operation Manager
    HQ_CASHIER(9), // HQ Cashier
    HQ_ACCOUNTANT(10), // HQ Accountant
    CFO(11), // CFO
    SALESMAN(12), // Sales Representative
    SALES_MANAGER(13), // Sales Manager
    SYSTEM_ADMIN(14), // System Admin
    CEO(15), // CEO
    PERSONNEL_COMMISSIONER(16), // Personnel Commissioner
    PERSONNEL_MANAGER(17), // Personnel Manager
    STORE_SUPERVISOR(18), // Store Supervisor
    SALES_DIRECTOR(19), // Sales Director
    FRANCHISE_MANAGER(20), // Franchise Manager
    AREA_MANAGER(21), // Area Manager
    DATA_ANALYST(22), // Data analyst
    AREA_STORE_MANAGER(23), // Area Store Manager
    FLASH_HOME_MANAGER(24), // Flash Home Manager
    BUSINESS_MANAGER(25), // Business Manager
    LINE_HAUL_OFFICER(26), // Line Haul Officer
    LINE_HAUL_MANAGER(27), // Line Haul Manager
    CUSTOMER_SERVICE_DIRECTOR(28), // Customer Service Director
    CUSTOMER_SERVICE_SUPERVISOR(29), // Customer Service Supervisor
    SECURITY_MANAGER(30), // Security Manager
    LH_CONTROLLER(31), // Lhc Officer
    LH_PLANNING_MANAGER(32), // Lh Planning Manager
    LH_PRICE_MANAGER(33), // LH Price Manager
    INTERNATIONAL_FINANCE_MANAGER(34), // International Finance Manager
    INTERNATIONAL_HR_MANAGER(35), // International HR Manager
    INTERNATIONAL_OPERATIONS_MANAGER(36), // International Operations Manager
    INTERNATIONAL_BUSINESS_DEVELOPMENT_MANAGER(37), // International Business Development Manager
    INTERNATIONAL_ASSISTANT(38), // International Assistant
    CS_OFFICER_A(39), // CS Officer A
    TEMPORARY_VEHICLE_APPLICANT(40), // Temporary Vehicle Applicant
    HRIS_MANAGER(41), // HRIS Manager
    PAYROLL_MANAGER(42), // Payroll Manager
    HR_OFFICER(43), // HR Officer
    ADMIN_APPROVE_REIMBURSE(44), // Admin Approve Reimburse
    KA_MANAGER(45), // KA Manager
    KA_SPECIALIST(46), // KA Specialist
    KA_OFFICER(47), // KA Officer
    INFORMATION_MAINTENANCE(48), // Information Maintenance
    PURCHASING_MANAGER(49), // Purchasing Manager
    PURCHASING_OFFICER(50), // Purchasing Officer

}

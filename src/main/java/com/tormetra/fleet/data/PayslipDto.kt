package com.tormetra.fleet.data

// Payslips
data class PayslipDto(
    val id: Int,
    val run_date: String?,
    val gross_pay: Double,
    val net_pay: Double
)

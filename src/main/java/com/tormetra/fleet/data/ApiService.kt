/*
 * Declares the Retrofit suspend endpoints for login, the employee's payslip list, one payslip's
 * raw HTML and recent time clocks, each resolved against the client's base URL.
 */
package com.tormetra.fleet.data

import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiService {
    @POST("users/login")
    suspend fun login(@Body creds: Map<String, String>): LoginResponse

    @GET("employeeportal/payslips")
    suspend fun myPayslips(): List<PayslipDto>

    @GET("payslips/html/{id}")
    suspend fun payslipHtml(@Path("id") id: Int): ResponseBody

    @GET("timeclocks/recent")
    suspend fun recentClocks(): List<TimeClockDto>
}

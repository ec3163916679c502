/*
 * Builds Koin modules from declaration lambdas defined elsewhere, and holds string constants that
 * serve as qualifier names for named bindings. It also holds a Moshi type token for
 * string-to-string maps.
 */
package com.pelvaro.client.Receiver.fcm

import com.squareup.moshi.Types
import org.koin.dsl.module

/**
 * Unlike the other modules this is a var, so it can be reassigned before Koin loads it.
 */
internal var schedulerModule = module(moduleDeclaration = SchedulerModuleDefinition)

val notificationParserModule = module(moduleDeclaration = NotificationParserModuleDefinition)

val commonModules = module(moduleDeclaration = CommonModulesDefinition)

val drsModules = module(moduleDeclaration = DrsModulesDefinition)

val tunnelModules = module(moduleDeclaration = TunnelModulesDefinition)

/**
 * Qualifier names must stay distinct, because two bindings of one type under the same name would
 * clash.
 */
const val defaultSharedPreferences = "defaultSharedPreference"
const val androidPrivateSharedPreference = "androidPrivateSharedPreference"
const val moshiParser = "moshiParser"
const val applicationId = "applicationId"
const val pendoFeatureIntro = "pendoFeatureIntro"
const val firebaseInstance = "firebaseInstance"
const val remoteNotificationAdapter = "remoteNotificationAdapter"
const val mapOfStringAdapter = "mapOfStringAdapter"

/**
 * Type erasure keeps a plain class object from carrying the String key and value types, so this
 * parameterized type lets Moshi build a map adapter.
 */
val mapOfString = Types.newParameterizedType(MutableMap::class.java, String::class.java, String::class.java)

const val deviceRegistrationNetworkDataSource = "deviceRegistrationSharedPrefNetworkSource"
const val userDetailService = "userDetailService"
const val tunnelInitializerName = "tunnelInitializerName"
const val deviceRegistrationSharedPrefDataSource = "deviceRegistrationSharedPrefDataSource"

const val defaultIOScheduler = "defaultIOScheduler"
const val defaultAndroidMainThread = "defaultAndroidMainThread"

package com.gardeto.launcher.model

import kotlinx.serialization.Serializable

@Serializable
enum class ServerState { ONLINE, DEGRADED, MAINTENANCE, OFFLINE }

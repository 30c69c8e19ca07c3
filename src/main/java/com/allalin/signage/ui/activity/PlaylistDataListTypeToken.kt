package com.allalin.signage.ui.activity

import com.allalin.signage.model.PlaylistData
import com.google.gson.reflect.TypeToken

/**
 * Type token for deserializing the list of PlaylistData from JSON.
 */
class PlaylistDataListTypeToken : TypeToken<List<PlaylistData>>()

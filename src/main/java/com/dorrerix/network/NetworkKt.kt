package com.dorrerix.network

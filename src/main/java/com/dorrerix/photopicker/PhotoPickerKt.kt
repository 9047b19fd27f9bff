package com.dorrerix.photopicker

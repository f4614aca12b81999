package com.bravilia.aa.nativeapp

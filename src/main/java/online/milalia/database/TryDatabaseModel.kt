package online.milalia.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import online.milalia.core.utils.Hand

@Entity
public data class TryDatabaseModel(
  @PrimaryKey(autoGenerate = true)
  public val id: Int,
  public val sessionId: Int,
  public val startTime: Long,
  public val endTime: Long,
  public val deflection: Long?,
  public val accuracy: Int,
  public val hand: String = Hand.RIGHT.value,
  public val scm: Double? = null,
  public val toleranceMs: Int = 0
)
